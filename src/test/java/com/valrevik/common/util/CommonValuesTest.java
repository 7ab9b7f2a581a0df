/*
 * Robolectric tests for CommonValues on a simulated 400 by 700 dp screen at xhdpi, where one dp is
 * two pixels. Each CommonValues wraps a newly built activity, so its readings reflect the
 * qualifiers in force when it is made; valuesOf layers a screen-size qualifier on top first. The
 * tests cover screen size and tablet detection, dp and sp conversion, ad heights, view offsets
 * within a container, and the list of activities that can share plain text.
 */
package com.valrevik.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-xhdpi")
public class CommonValuesTest {

	/**
	 * Builds and fully sets up a new activity on every call, so a CommonValues made after
	 * setQualifiers sees the changed configuration.
	 */
	private static CommonValues values() {
		return new CommonValues(Robolectric.buildActivity(Activity.class).setup().get());
	}

	private static CommonValues valuesOf(String qualifiers) {
		// The leading plus adds the qualifier to the class-level ones instead of replacing them,
		// so w400dp-h700dp-xhdpi stays and only the screen size changes.
		RuntimeEnvironment.setQualifiers("+" + qualifiers);
		return values();
	}

	@Test
	public void readsScreenSizeAndTellsTabletsByScreenSize() {
		CommonValues phone = values();
		// 400 dp and 700 dp at xhdpi's factor of 2 give 800 by 1400 pixels.
		assertEquals(800, phone.getScreenWidth());
		assertEquals(1400, phone.getScreenHeight());
		assertFalse(phone.isPad());
		// Only the large and xlarge size classes count as a pad; the default configuration and
		// small do not.
		assertFalse(valuesOf("small").isPad());
		assertTrue(valuesOf("large").isPad());
		assertTrue(valuesOf("xlarge").isPad());
	}

	@Test
	public void convertsUnitsRoundingToNearest() {
		CommonValues values = values();
		// 50 dp times 2 is 100 px; 75 px divided by 2 is 37.5, which is expected to round to 38
		// rather than truncate to 37. The sp lines give the same numbers because the sp factor
		// equals the dp factor here.
		assertEquals(100, values.dpToPx(50));
		assertEquals(38, values.pxToDp(75));
		assertEquals(100, values.spTpPx(50));
		assertEquals(38, values.pxTpSp(75));
	}

	@Test
	public void adHeightsAreLargerOnTablets() {
		CommonValues phone = values();
		// On the phone the ad height drops from 100 to 64 in landscape, while the large-screen
		// values stay at 180 in both orientations.
		assertEquals(100, phone.kAdHeight());
		assertEquals(64, phone.kAdHeight_land());
		CommonValues tablet = valuesOf("large");
		assertEquals(180, tablet.kAdHeight());
		assertEquals(180, tablet.kAdHeight_land());
	}

	@Test
	public void addsOffsetsUpToTheGivenContainer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout outer = new FrameLayout(activity);
		FrameLayout container = new FrameLayout(activity);
		FrameLayout middle = new FrameLayout(activity);
		View child = new View(activity);
		outer.addView(container);
		container.addView(middle);
		middle.addView(child);
		// The container sits at 500,500, but its own offset is not counted because the sum stops
		// at it.
		container.layout(500, 500, 900, 900);
		middle.layout(10, 20, 110, 120);
		child.layout(3, 4, 13, 14);
		// Left adds the child's 3 and middle's 10 for 13, and top adds 4 and 20 for 24; measured
		// against middle itself, only the child's own 3 remains.
		assertEquals(13, CommonValues.getRelativeLeft(child, container));
		assertEquals(24, CommonValues.getRelativeTop(child, container));
		assertEquals(3, CommonValues.getRelativeLeft(child, middle));
	}

	@Test
	public void listsActivitiesThatSendPlainText() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With no resolvers registered the result is an empty list, not null.
		assertTrue(CommonValues.getShareApps(activity).isEmpty());
		// The intent getShareApps must match: ACTION_SEND, default category and text/plain type.
		// Any difference would leave the shadow package manager returning nothing and the count at
		// zero.
		Intent send = new Intent(Intent.ACTION_SEND, null);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.setType("text/plain");
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, resolveInfo("com.example.mail"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, resolveInfo("com.example.chat"));
		assertEquals(2, CommonValues.getShareApps(activity).size());
	}

	/**
	 * Fills in only the package and activity names, enough for the shadow package manager to
	 * return each fake as its own entry.
	 */
	private static ResolveInfo resolveInfo(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".ShareActivity";
		return info;
	}
}
