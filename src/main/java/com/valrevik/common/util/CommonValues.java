/*
 * Reads the activity's display metrics once at construction and keeps them, so later calls can
 * convert between pixels, dp and sp and size an ad area for phone or tablet. The relative-position
 * helpers and the share-app query are static and need no instance.
 */
package com.valrevik.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.List;

public class CommonValues {

	protected int screenWidth, screenHeight;
	protected float density;//屏幕密度
	/**
	 * True when the screen layout size class is LARGE or XLARGE.
	 */
	protected boolean pad;//是否平板
	protected float scaledDensity;
	
	public CommonValues(Activity activity)
	{
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		this.screenWidth = metric.widthPixels;
		this.screenHeight = metric.heightPixels;
		this.density = metric.density;
		this.scaledDensity = metric.scaledDensity;
		pad = (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
    			|| (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * 坐标点相对于某个父容器的水平距离
	 * @param v 子视图
	 * @param parent 父容器
	 */
	public static int getRelativeLeft(View v,View parent){
	    // Adds each view's offset on the way up until the given parent is reached, so parent must
	    // be an ancestor of v.
	    if(v.getParent() == parent)
	        return v.getLeft();
	    else
	        return v.getLeft() + getRelativeLeft((View)v.getParent(),parent);
	}

	/**
	 * 坐标点相对于某个父容器的上下距离
	 * @param v 子视图
	 * @param parent 父容器
	 */
	public static int getRelativeTop(View v,View parent){
	    if(v.getParent() == parent)
	        return v.getTop();
	    else
	        return v.getTop() + getRelativeTop((View)v.getParent(),parent);
	}

	@SuppressWarnings("rawtypes")
	public static List getShareApps(Context context) {
	    // Returns the activities that accept a plain-text ACTION_SEND, as ResolveInfo entries from
	    // the package manager.
	    Intent intent = new Intent(Intent.ACTION_SEND, null);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.setType("text/plain");
	    PackageManager pManager = context.getPackageManager();
	    return pManager.queryIntentActivities(intent,
	      0);
	}
	
	public int kAdHeight()
	{
		// 90dp on tablets and 50dp otherwise; with density 2.625, 50dp gives (int)(131.25 + 0.5) =
		// 131 px.
		return this.dpToPx(this.pad?90:50);
	}
	public int kAdHeight_land()
	{
		return this.dpToPx(this.pad?90:32);
	}
	
	public int getScreenWidth() {
		return screenWidth;
	}
	
	public int getScreenHeight() {
		return screenHeight;
	}
	
	public boolean isPad() {
		return pad;
	}

	public int pxToDp(int px)
	{
		// Adding 0.5 before truncation rounds to the nearest whole unit for positive values.
		return (int) ((px/density) + 0.5);
	}
	
	public int pxTpSp(int px)
	{
		return (int) ((px/scaledDensity) + 0.5);
	}
	
	public int dpToPx(int dp)
	{
		return (int) ((dp * density) + 0.5);
	}
	
	public int spTpPx(int sp)
	{
		return (int) ((sp * scaledDensity) + 0.5);
	}
}
