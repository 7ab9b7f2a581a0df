/*
 * Decodes images from streams, files, content URIs, assets and resources, downsampling large ones
 * and turning file-based photos upright from EXIF data. Saves bitmaps to a folder on external
 * storage and adds or updates a matching MediaStore row, or writes them to app-private storage.
 * Also compares colours by luma and masks one bitmap by another's alpha. The static folder name is
 * shared by getPATH and saveImageToAlbum and can be changed at any time through setAppDirInsdcard.
 */
package com.valrevik.common.util.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import androidx.loader.content.CursorLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressLint("DefaultLocale")
public class ImageUtil {
	
	/**
	 * Folder under the external storage root; changing it affects every later save and getPATH
	 * call.
	 */
	private static String appDirName = "photo sketch";
	private static final Uri externalContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	

	public static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // 源图片的高度和宽度
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    // Stays 1, which means full size, when the image already fits both requested bounds.
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        // 计算出实际宽高和目标宽高的比率
	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        final int widthRatio = Math.round((float) width / (float) reqWidth);

	        // 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
	        // 一定都会大于等于目标的宽和高。
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }
	    return inSampleSize;
	}

	public static int colorDiff(int color1,int color2)
	{
		int red1 = Color.red(color1);
		int green1 = Color.green(color1);
		int blue1 = Color.blue(color1);
		int red2 = Color.red(color2);
		int green2 = Color.green(color2);
		int blue2 = Color.blue(color2);
		
		return lumaDiff(red1,green1,blue1,red2,green2,blue2);
	}

	private static int lumaDiff(int red1,int green1,int blue1,int red2,int green2,int blue2)
	{
//		  公式 ： 亮度(Y) ＝ 0.299 ＊ 红色值(R) ＋ 0.587 ＊ 绿色值(G) ＋ 0.114 ＊ 蓝色值(B)
		int luma1 = (int)(red1*0.299+green1*0.587+blue1*0.114);
		// Truncates each weighted sum to an int; pure red (255,0,0) gives (int)76.245 = 76, so its
		// difference from black is 76.
		int luma2 = (int)(red2*0.299+green2*0.587+blue2*0.114);
		return Math.abs(luma2-luma1);
	}
	private static Uri saveImageFile(ContentResolver contentResolver, String title,
			long dateTaken, String path, String name, Bitmap bitmap, byte[] imageData,boolean isJpg) {
		OutputStream os = null;
		// Recorded in the MediaStore DATA column, so it must match the file written below.
		String filepath = path+"/" + name;
		Uri uri;
		try {
			File dir = new File(path);
			if( !dir.exists() )
				dir.mkdirs();
			File file = new File(path,name);
			if( !file.exists() )
				file.createNewFile();
			uri = Uri.fromFile(file);
			os = new FileOutputStream(file);
			// A bitmap takes priority; imageData is written only when bitmap is null. JPEG uses
			// quality 75, while PNG is lossless and ignores the quality value.
			if (bitmap != null) {
				if( isJpg )
					bitmap.compress(Bitmap.CompressFormat.JPEG, 75, os);
				else
					bitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
			} else {
				os.write(imageData);
			}
		} catch (FileNotFoundException e) {
			if (os != null) {
				try {
					os.close();
				} catch (Throwable t1) {
				}
			}
			// On a write failure null is returned before MediaStore is touched.
			return null;
		} catch (IOException e) {
			if (os != null) {
				try {
					os.close();
				} catch (Throwable t1) {
				}
			}
			return null;
		} finally {			
			if (os != null) {
				try {
					os.close();
				} catch (Throwable t) {
				}
			}				
		}

		ContentValues cv = new ContentValues(7);// 该类用来存储一些基本类型的键值对，一般用于ContentResolver处理插入、更新之类的事件。
		cv.put(MediaStore.Images.Media.TITLE, title);// 标题
		cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);// 设置保存的显示的名字
		cv.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);// 保存片时间
		cv.put(MediaStore.Images.Media.MIME_TYPE, isJpg?"image/jpeg":"image/png");// 设置文件的类型
		cv.put(MediaStore.Images.Media.DATA, filepath);

		String where = MediaStore.Images.Media.DISPLAY_NAME + " = ?";
		String[] whereArgs = { name };
		// Rows are matched by display name alone, so saving the same name again updates the
		// existing entry instead of adding a second one.
		Cursor cursor = contentResolver.query(externalContentUri, null, where, whereArgs, null);					
		if( cursor!=null && cursor.getCount() > 0 ){
			contentResolver.update(externalContentUri, cv, where, whereArgs);
		}else{
			contentResolver.insert(externalContentUri, cv);// 把一个新的Uri插入数据库
		}
		if( cursor != null )
			cursor.close();
		return uri;
	}

	private static byte[] readAllBytes(InputStream inputStream) throws IOException {
	    // Reads in 1024-byte chunks until end of stream and holds the whole stream in memory; the
	    // stream is not closed here.
	    final int bufLen = 1024;
	    byte[] buf = new byte[bufLen];
	    int readLen;

	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    while ((readLen = inputStream.read(buf, 0, bufLen)) != -1) {
	        outputStream.write(buf, 0, readLen);
	        outputStream.flush();
	    }

	    return outputStream.toByteArray();
	}


	/**
	 * The result may be the input object itself, so callers compare it with the input before
	 * recycling.
	 */
	static Bitmap rotateBitmap(Bitmap bitmap, int rotate){
	    Matrix m = new Matrix();
	    m.postRotate(rotate);
	    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	public static String createName(long dateTaken,String header) {
		// Android's DateFormat prints kk as the hour from 00 to 23, as HH.
		return header + DateFormat.format("_yyyy-MM-dd_kk.mm.ss", dateTaken).toString();
	}

	public static int getDarkLevel(int red1,int green1,int blue1)
	{
		// Distance of a colour's luma from white: higher means darker.
		return lumaDiff(255,255,255,red1,green1,blue1);
	}
	
	public static Bitmap getExternalImage(InputStream is,int width,int height)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			byte[] datas = readAllBytes(is);
			// A non-positive width or height skips the bounds pass and decodes at full size.
			if( width>0 && height>0 )
			{
				// The first decode only fills outWidth and outHeight, which calculateInSampleSize
				// needs.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(datas, 0, datas.length,options);
				options.inSampleSize = calculateInSampleSize(
						options, width, height);
			}
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(datas, 0, datas.length,options);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Also reached after a read failure; a successful read can still yield null when the bytes
		// are not a decodable image.
		return null;
	}

	public static Bitmap getExternalImage(InputStream is,int width,int height,boolean addBorder)
	{
		Bitmap ret = getExternalImage(is,width,height);
		if( addBorder && ret!=null ){
			Bitmap target = ret;
			// Stretches the downsampled image to exactly width by height, without keeping the
			// aspect ratio.
			ret = scaleImage(ret, width ,  height );
			if( target!=ret )
				target.recycle();
		}
		return ret;
	}

	public static Bitmap getExternalImage(String path,int width,int height)
	{
		//获取图像角度
		int degree = readPictureDegree(path);
		// The decoded bitmap is still sideways, so the bounds are swapped; for a 4000x3000 photo
		// rotated 90 and a 1080x1920 request, ratios round(3000/1080) = 3 and round(4000/1920) = 2
		// give a sample size of 2.
		if( degree==90 || degree==270 ){
			int tmp = height;
			height = width;
			width = tmp;
		}
		// 在内存中创建bitmap对象，这个对象按照缩放大小创建的
		BitmapFactory.Options options = new BitmapFactory.Options();
		// 只解码出比例，而不去真的将图像的数据加载出来
		options.inJustDecodeBounds = true;
		// options设置了inJustDecodeBounds为true，所以在decodeFile并不会真的去加载一个图片出来，仅仅是解码出一些边界的信息，它比直接加载图片快多了，非常适合这种场合
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		// 真的去加载大图
		Bitmap bm = BitmapFactory.decodeFile(path, options);
		if (bm == null)
			return null;
		//按照指定角度旋转
		Bitmap target = rotateBitmap(bm,degree);
		// Recycling only a distinct result keeps the returned bitmap valid.
		if( target !=null && target!=bm ){
			bm.recycle();
			bm = target;
		}
		return bm;
	}

	public static File getFilePointInAppDir(String dir,String filename)
	{
		// Creates the folder and an empty file when missing; null means any step threw.
		File file = null;
		
		try{
			File fileDir = new File(dir);
			if( !fileDir.exists() )
				fileDir.mkdirs();
			file = new File(dir,filename);
			if( !file.exists() )
				file.createNewFile();
		}
		catch(Exception e){	
			return null;
		}
		return file;
	}
	
	public static Bitmap getImageFromUri(Uri imageFileUri,ContextWrapper contextWrapper,int width,int height)
	{
        ContentResolver resolver = contextWrapper.getContentResolver();
        Bitmap bitmap = null;
        try {
            InputStream stream = resolver.openInputStream(imageFileUri);
            // Any failure to open or decode is printed and yields null.
            bitmap = getExternalImage(stream,width,height);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
	}

	public static Bitmap getImageWithMarkImage(Bitmap background,Bitmap forground)
	{
		// The scaled background becomes the mask, so the result takes the foreground's size and
		// shows foreground pixels only where the background is opaque.
		Bitmap dest = scaleImage(background, forground.getWidth(), forground.getHeight());
		Bitmap original = background;
		background = dest;
		dest = maskBitmap(forground,background);
		// The scaled copy is recycled after masking only when scaling made a new bitmap; the
		// caller's original background is left untouched.
		if( background!=original )
			background.recycle();
		return dest;
	}
	
	public static String getPATH() {
		return Environment.getExternalStorageDirectory().toString() + "/" +appDirName;
	}
	public static String getRealPathFromURI(Uri contentUri,Activity activity) {  
	    String[] proj = { MediaStore.Images.Media.DATA }; 
	    @SuppressWarnings("deprecation")  
	    CursorLoader cursorLoader = new CursorLoader(activity, contentUri, proj, null, null,null); 
	    // Runs the query on the calling thread; a missing DATA column throws, and no row gives
	    // null.
	    Cursor cursor =  cursorLoader.loadInBackground();
	    if( cursor==null )
	    	return null;
	    int column_index = cursor .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    String path = cursor.moveToFirst() ? cursor.getString(column_index) : null;
	    cursor.close();
	    return path;  
	}

	public static String getRealPathFromURI_old(Uri contentUri,Activity activity) {  
	    String[] proj = { MediaStore.Images.Media.DATA };  
	    //好像是android多媒体数据库的封装接口，具体的看Android文档  
	    Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null); 
	    if( cursor==null )
	    	return null;
	    //获得用户选择的图片的索引值         
	    int column_index = cursor .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);   
	    //将光标移至开头 ，这个很重要，不小心很容易引起越界
	    //最后根据索引值获取图片路径   
	    String path = cursor.moveToFirst() ? cursor.getString(column_index) : null;
	    cursor.close();
	    return path;  
	}
	
	/**
	 * Luma distances between 25 and 50 count as light and between 50 and 100 as middle, both ends
	 * excluded, so exactly 50 or 100 matches neither of those.
	 */
	public static boolean isDarkBlack(int red, int green, int blue) {
		return lumaDiff(255,255,255,red,green,blue)>100;
	}

	public static boolean isLightBlack(int red, int green, int blue) {
		int cd =  lumaDiff(255,255,255,red,green,blue);
		if( cd > 25 && cd < 50 )
			return true;
		else
			return false;
	}
	
	public static boolean isMiddleBlack(int red, int green, int blue) {
		int cd = lumaDiff(255,255,255,red,green,blue);
		if( cd > 50 && cd < 100 )
			return true;
		else
			return false;
	}

	public static Bitmap loadResourceImageFromRes(Resources resources,int resource)
	{
		// The drawable must be a BitmapDrawable, otherwise the cast throws.
		return ((BitmapDrawable) resources.getDrawable(resource)).getBitmap();
	}
	
	public static Bitmap loadResourceImageFromRes(Resources resources,String imageRes,String packageName)
	{
		int resourceId = resources.getIdentifier(imageRes,"drawable",packageName);
		// getIdentifier returns 0 when no drawable has that name in the package.
		if( resourceId== 0 )
			return null;
		return ((BitmapDrawable) resources.getDrawable(resourceId)).getBitmap();
	}
	
	public static Bitmap loadResourceImageFromeAssets(Resources resources,String image)
	{
		InputStream is = null;
		try {
			is = resources.getAssets().open(image);
	        // Width and height of 0 decode the asset at full size.
	        Bitmap bitmap = getExternalImage(is,0,0);
	        is.close();
	        if( bitmap != null )
				return bitmap;
		} catch (IOException e1) {
			e1.printStackTrace();
		}	
		return null;
	}
	
	private static Bitmap maskBitmap(Bitmap src, Bitmap mask){  
	    Bitmap newBitmap = Bitmap.createBitmap(mask.getWidth() ,  
	            mask.getHeight() , Bitmap.Config.ARGB_8888);  
	    Canvas canvas = new Canvas(newBitmap);  
	    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);  
	    // DST_IN keeps the already drawn src pixels and multiplies them by the mask's alpha, so
	    // fully transparent mask areas become transparent.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));  
	    canvas.drawBitmap(src, 0 , 0, null);  
	    canvas.drawBitmap(mask, 0 , 0, paint);  
	    paint.setXfermode(null);  
	    return newBitmap;  
	}
	
	public static Bitmap readImageToData(String path,Activity context)
	{   
        Bitmap result=null;
		try {
			// Reads from app-private internal storage, the counterpart of saveImageToData.
			InputStream is = context.openFileInput(path);
			result = getExternalImage(is,0,0);	
			is.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        return result;
	}
	
	public static int readPictureDegree(String path) {  
	         int degree  = 0;  
	         try {  
	                ExifInterface exifInterface = new ExifInterface(path);  
	                // Only the three plain rotations map to a degree; normal, mirrored or missing
	                // orientation and unreadable files all give 0.
	                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);  
	                switch (orientation) {  
	                case ExifInterface.ORIENTATION_ROTATE_90:  
	                       degree = 90;  
	                       break;  
	                case ExifInterface.ORIENTATION_ROTATE_180:  
	                       degree = 180;  
	                       break;  
	                case ExifInterface.ORIENTATION_ROTATE_270:  
	                       degree = 270;  
	                       break;  
	                }  
	         } catch (IOException e) {  
	                e.printStackTrace();  
	         }  
	         return degree;  
	}
	
	public static Uri saveImageToAlbum(Activity activity,Bitmap image,boolean isRandom,String prefix,boolean isJpg) {
		String ROOT = null;
		// Null is returned without writing anything unless external storage is mounted.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			ROOT = Environment.getExternalStorageDirectory().toString() + "/"+appDirName;
		} else {
			return null;
		}

		ContentResolver resolver = activity.getContentResolver();
		long dateTaken = System.currentTimeMillis();
		// Without isRandom every save reuses this one name, overwriting the file and updating its
		// MediaStore row.
		String name = "appdata" + ( isJpg?".jpg":".png" );
		
		if( isRandom )
			name = createName(dateTaken,prefix) + ( isJpg?".jpg":".png" );
		
		// The file name is passed as the title as well.
		return ImageUtil.saveImageFile(resolver, name, dateTaken, ROOT, name, image, null, isJpg);
	}
	
	public static void saveImageToData(Bitmap mBitmap,String filename,Activity context)
	{		
		try {
			// MODE_PRIVATE replaces any existing file of that name with the new PNG.
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Bitmap scaleImage(Bitmap bm,int w,int h)
	{
		 // Filtering is on; as with rotateBitmap, callers compare the result with the input before
		 // recycling.
		 return Bitmap.createScaledBitmap(bm,w,h,true);
	}
	public static void setAppDirInsdcard(String path)
	{
		appDirName = path;
	}
	
	
}
