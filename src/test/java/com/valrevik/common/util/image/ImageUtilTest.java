/*
 * Robolectric tests for ImageUtil, run with native graphics so bitmaps are really encoded, decoded
 * and compared pixel by pixel. Images are built in memory or written to the activity cache
 * directory. The tests check downsampled decoding with EXIF rotation, saving into a shared album
 * along with the MediaStore rows that record it, private-file storage, alpha masking, grey-level
 * bands, resource and asset loading, and content URI path lookup. The album folder is static state
 * set through setAppDirInsdcard, so tearDown restores it after each test, and the default time
 * zone is restored in a finally block.
 */
package com.valrevik.common.util.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilTest {

	/**
	 * A fresh activity for each test supplies the cache directory, content resolver and resources
	 * the calls need.
	 */
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Puts the album folder back to "photo sketch", because
		// registersPngAsPngAndUpdatesARowWithTheSameName switches it and getPATH would otherwise
		// carry that folder into later tests.
		ImageUtil.setAppDirInsdcard("photo sketch");
	}

	/**
	 * Encodes a solid blue PNG of the given size entirely in memory, used as decodable stream
	 * input.
	 */
	private static byte[] png(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Writes a 40 by 20 red JPEG to the cache directory; the unequal sides let a 90 degree turn
	 * show up as swapped width and height.
	 */
	private File jpegFile(String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		File file = new File(activity.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	@Test
	public void decodesStreamsDownsampled() throws Exception {
		byte[] png = png(400, 300);
		// The ratios are 400/100 = 4 and 300/100 = 3; the smaller one, 3, shrinks 400 by 300 to
		// 133 by 100.
		Bitmap sampled = ImageUtil.getExternalImage(new ByteArrayInputStream(png), 100, 100);
		assertEquals(133, sampled.getWidth());
		assertEquals(100, sampled.getHeight());
		// A requested width of zero is expected to skip downsampling and keep the full 400 pixel
		// width.
		Bitmap full = ImageUtil.getExternalImage(new ByteArrayInputStream(png), 0, 100);
		assertEquals(400, full.getWidth());
		// With the extra true the result is exactly the requested 100 by 100 despite the 4:3
		// source; three junk bytes that cannot be decoded give null.
		Bitmap exact = ImageUtil.getExternalImage(new ByteArrayInputStream(png), 100, 100, true);
		assertEquals(100, exact.getWidth());
		assertEquals(100, exact.getHeight());
		assertNull(ImageUtil.getExternalImage(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), 100, 100, true));

		File file = new File(activity.getCacheDir(), "in.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(png);
		}
		// Reading through a file URI is expected to downsample the same way as the stream, giving
		// 133 wide.
		Bitmap fromUri = ImageUtil.getImageFromUri(Uri.fromFile(file), activity, 100, 100);
		assertEquals(133, fromUri.getWidth());
	}

	@Test
	public void sampleSizeIsOneWhenTheImageFitsElseTheSmallerRoundedRatio() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 4000;
		options.outHeight = 3000;
		// 4000/1000 = 4 and 3000/1000 = 3, and the smaller ratio, 3, wins; when the request equals
		// the image size the answer is 1.
		assertEquals(3, ImageUtil.calculateInSampleSize(options, 1000, 1000));
		assertEquals(1, ImageUtil.calculateInSampleSize(options, 4000, 3000));
	}

	@Test
	public void turnsFilesByTheirExifOrientation() throws Exception {
		File plain = jpegFile("plain.jpg");
		// A JPEG fresh from compress has no orientation tag, so the degree is 0 and the 40 pixel
		// width, already within 100, is kept.
		assertEquals(0, ImageUtil.readPictureDegree(plain.getPath()));
		assertEquals(40, ImageUtil.getExternalImage(plain.getPath(), 100, 100).getWidth());

		File turned = jpegFile("turned.jpg");
		ExifInterface exif = new ExifInterface(turned.getPath());
		// Writing ORIENTATION_ROTATE_90 and saving rewrites the file in place, so the same path
		// now reports 90 and decodes turned, with 40 by 20 becoming 20 by 40.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		assertEquals(90, ImageUtil.readPictureDegree(turned.getPath()));
		Bitmap rotated = ImageUtil.getExternalImage(turned.getPath(), 100, 100);
		assertEquals(20, rotated.getWidth());
		assertEquals(40, rotated.getHeight());
	}

	@Test
	public void savesToTheAlbumAndRegistersTheImage() {
		// Saving is expected only while external storage reads as mounted;
		// savesNothingWhenStorageIsNotMounted covers the other state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Bitmap image = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		// Taken before the save so DATE_TAKEN can be bounded from below without knowing the exact
		// clock.
		long before = System.currentTimeMillis();
		Uri uri = ImageUtil.saveImageToAlbum(activity, image, true, "shot", true);

		assertEquals("file", uri.getScheme());
		File file = new File(uri.getPath());
		assertEquals(new File(ImageUtil.getPATH()), file.getParentFile());
		// The name joins the given prefix to a timestamp in the createName format, year-month-day
		// then hours.minutes.seconds, plus .jpg for this call.
		assertTrue(file.getName().matches("shot_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.jpg"));
		assertEquals(8, BitmapFactory.decodeFile(file.getPath()).getWidth());
		// A single insert into the external images table, holding title, display name, date, MIME
		// type and the file path as data.
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
		assertEquals(1, inserts.size());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
		ContentValues row = inserts.get(0).getContentValues();
		assertEquals(file.getName(), row.getAsString(MediaStore.Images.Media.TITLE));
		assertEquals(file.getName(), row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
		assertTrue(row.getAsLong(MediaStore.Images.Media.DATE_TAKEN) >= before);
		assertEquals("image/jpeg", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
		assertEquals(file.getPath(), row.getAsString(MediaStore.Images.Media.DATA));
	}

	@Test
	public void registersPngAsPngAndUpdatesARowWithTheSameName() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ImageUtil.setAppDirInsdcard("other album");
		// With false in third place the file is the fixed name appdata.png instead of a
		// timestamped one, and it is registered as image/png.
		Uri uri = ImageUtil.saveImageToAlbum(activity, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888), false, "x", false);
		assertEquals(ImageUtil.getPATH() + "/appdata.png", uri.getPath());
		assertTrue(ImageUtil.getPATH().endsWith("/other album"));
		ContentValues row = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("image/png", row.getAsString(MediaStore.Images.Media.MIME_TYPE));

		// A cursor row naming appdata.png lets the next save find an existing MediaStore row, so
		// the insert count stays at 1 and one update is recorded instead.
		RoboCursor existing = new RoboCursor();
		existing.setResults(new Object[][] { { "appdata.png" } });
		shadowOf(activity.getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, existing);
		ImageUtil.saveImageToAlbum(activity, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888), false, "x", false);
		assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
		assertEquals(1, shadowOf(activity.getContentResolver()).getUpdateStatements().size());
	}

	@Test
	public void savesNothingWhenStorageIsNotMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertNull(ImageUtil.saveImageToAlbum(activity, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888), false, "x", true));
		// When storage is unmounted, neither the album folder nor a MediaStore row is created.
		assertFalse(new File(ImageUtil.getPATH()).exists());
		assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
	}

	@Test
	public void namesByDateInTheDefaultTimeZone() {
		TimeZone saved = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			// 5000 ms after the epoch is 00:00:05 UTC; moving the zone to GMT+2 changes only the
			// hour, to 02, which shows the name follows the JVM default time zone.
			assertEquals("p_1970-01-01_00.00.05", ImageUtil.createName(5000L, "p"));
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
			assertEquals("p_1970-01-01_02.00.05", ImageUtil.createName(5000L, "p"));
		} finally {
			// The default time zone is JVM-wide, so it is restored even when an assert fails.
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void keepsImagesInPrivateFiles() {
		Bitmap image = Bitmap.createBitmap(5, 4, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.GREEN);
		// One red pixel among green lets sameAs catch any lossy or shifted round trip through the
		// private file.
		image.setPixel(1, 2, Color.RED);
		ImageUtil.saveImageToData(image, "kept.png", activity);
		Bitmap read = ImageUtil.readImageToData("kept.png", activity);
		assertTrue(image.sameAs(read));
		// A name that was never saved reads back as null.
		assertNull(ImageUtil.readImageToData("never.png", activity));
	}

	@Test
	public void masksTheForegroundByTheBackgroundsAlpha() {
		int[] colors = new int[4 * 4];
		for (int i = 0; i < colors.length; i++)
			colors[i] = i % 4 < 2 ? Color.BLACK : Color.TRANSPARENT;
		Bitmap background = Bitmap.createBitmap(colors, 4, 4, Bitmap.Config.ARGB_8888);
		Bitmap foreground = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		foreground.eraseColor(Color.RED);

		Bitmap masked = ImageUtil.getImageWithMarkImage(background, foreground);
		assertEquals(4, masked.getWidth());
		// Pixel (0,1) lies in an opaque column and keeps the red foreground; (3,1) lies in a
		// transparent one and comes out transparent. The call must not recycle the background.
		assertEquals(Color.RED, masked.getPixel(0, 1));
		assertEquals(Color.TRANSPARENT, masked.getPixel(3, 1));
		assertFalse(background.isRecycled());

		Bitmap large = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		large.eraseColor(Color.BLACK);
		// An 8 by 8 background still yields a result 4 pixels high, matching the foreground's size
		// rather than the background's.
		assertEquals(4, ImageUtil.getImageWithMarkImage(large, foreground).getHeight());
		assertFalse(large.isRecycled());
	}

	@Test
	public void measuresLumaAndDarkness() {
		// White and black differ by the full 255; darkness runs from 0 for white to 255 for black.
		assertEquals(255, ImageUtil.colorDiff(Color.WHITE, Color.BLACK));
		assertEquals(0, ImageUtil.getDarkLevel(255, 255, 255));
		assertEquals(255, ImageUtil.getDarkLevel(0, 0, 0));
		// grey levels 231, 230, 206, 205, 204, 157, 155 and 154 lie 24, 26, 49, 50, 52, 99, 100 and 101 from white
		assertFalse(ImageUtil.isLightBlack(231, 231, 231));
		// Together with the false line above, each false and true pair brackets one band edge. The
		// light band starts past 24 and ends before 50, the middle band starts past 50 and ends
		// before 100, and the dark band starts past 100.
		assertTrue(ImageUtil.isLightBlack(230, 230, 230));
		assertTrue(ImageUtil.isLightBlack(206, 206, 206));
		assertFalse(ImageUtil.isLightBlack(205, 205, 205));
		assertFalse(ImageUtil.isMiddleBlack(205, 205, 205));
		assertTrue(ImageUtil.isMiddleBlack(204, 204, 204));
		assertTrue(ImageUtil.isMiddleBlack(157, 157, 157));
		assertFalse(ImageUtil.isMiddleBlack(155, 155, 155));
		assertFalse(ImageUtil.isDarkBlack(155, 155, 155));
		assertTrue(ImageUtil.isDarkBlack(154, 154, 154));
	}

	@Test
	public void loadsImagesFromResourcesAndAssets() {
		// Framework drawables load both by id and by name within the android package; an unknown
		// name gives null.
		assertNotNull(ImageUtil.loadResourceImageFromRes(activity.getResources(), android.R.drawable.ic_menu_camera));
		assertNotNull(ImageUtil.loadResourceImageFromRes(activity.getResources(), "ic_menu_camera", "android"));
		assertNull(ImageUtil.loadResourceImageFromRes(activity.getResources(), "no_such_image", "android"));
		Bitmap logo = ImageUtil.loadResourceImageFromeAssets(activity.getResources(), "images/android-logo-mask.png");
		// The asset decodes at 512 by 128 with no downsampling; a missing asset gives null.
		assertEquals(512, logo.getWidth());
		assertEquals(128, logo.getHeight());
		assertNull(ImageUtil.loadResourceImageFromeAssets(activity.getResources(), "images/no-such.png"));
	}

	@Test
	public void makesFilesInFolders() throws Exception {
		File dir = new File(activity.getCacheDir(), "a/b");
		// The missing folders a and b are created first, and the file itself is created on disk
		// rather than only named.
		File made = ImageUtil.getFilePointInAppDir(dir.getPath(), "c.txt");
		assertTrue(made.isFile());
		assertEquals(dir, made.getParentFile());
		// When the folder path runs through an existing regular file, no directory can be made
		// there and null comes back.
		assertNull(ImageUtil.getFilePointInAppDir(new File(made, "d").getPath(), "e.txt"));
	}

	@Test
	public void readsTheFilePathOfAContentUri() {
		// Registers PathProvider under the authority the URI uses, so the content resolver sends
		// the query to it.
		Robolectric.setupContentProvider(PathProvider.class, "com.valrevik.test.paths");
		Uri uri = Uri.parse("content://com.valrevik.test.paths/images/7");
		// The provider maps segment 7 to /sdcard/DCIM/7.jpg, and both lookups are expected to read
		// back that _data value.
		assertEquals("/sdcard/DCIM/7.jpg", ImageUtil.getRealPathFromURI(uri, activity));
		assertEquals("/sdcard/DCIM/7.jpg", ImageUtil.getRealPathFromURI_old(uri, activity));
	}

	/** Answers the _data column of a content URI, as the device's media provider does. */
	public static class PathProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Returns a one-column, one-row cursor built from the URI's last segment, whatever
			// projection or selection is passed.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { "/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// getType, insert, delete and update are not exercised here and return empty results.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
