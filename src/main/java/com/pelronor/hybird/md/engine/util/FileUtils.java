/*
 * Image helpers for camera detection, downsampled decoding, saving bitmaps to files, adding images
 * to the system gallery and converting images to and from Base64 text. compressImage passes the
 * file to decodeSampledBitmap. That method sizes the decode through calculateInSampleSize and
 * computeSampleSize, and compressImage then hands the bitmap to saveBitmap. The sizing reads only
 * a pixel budget, the product of the requested width and height, so the shape of the request does
 * not matter. Every method is static, and no state is kept between calls.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

public class FileUtils {
	public static boolean isCameraAvailable(Context context) {
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// MATCH_DEFAULT_ONLY limits the query to activities that an implicit intent can start, so
		// a camera counts as available only when some app accepts ACTION_IMAGE_CAPTURE this way.
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	public static boolean compressImage(File inFile, File outFile, int quality, int outWidth, int outHeight) {
		if (inFile == null || !inFile.exists()) {
			return false;
		}
		Bitmap bitmap = null;
		boolean ret = false;
		// A zero or negative dimension falls back to a 720x1080 budget of 777,600 pixels; only the
		// product of the two reaches the sampler.
		if (outHeight > 0 && outWidth > 0) {
			bitmap = decodeSampledBitmap(inFile.getPath(), outWidth,outHeight);
		} else {
			bitmap = decodeSampledBitmap(inFile.getPath(), 720, 1080);
		}
		if (bitmap != null) {
			// The output format follows outFile's extension in saveBitmap, not the format of the
			// input file.
			ret = saveBitmap(bitmap, outFile, quality);
		}

		return ret;
	}

	private static void copyExifAttributes(String sourcePath, String destPath) throws Exception {
		ExifInterface sourceExif = new ExifInterface(sourcePath);
		ExifInterface destExif = new ExifInterface(destPath);

		Field[] fields = ExifInterface.class.getFields();
		for (int j = 0; j < fields.length; j++) {
			String tag = fields[j].getName();
			if (!TextUtils.isEmpty(tag)) {
				if (tag.startsWith("TAG")) {
					tag = fields[j].get(ExifInterface.class).toString();
					String value = sourceExif.getAttribute(tag);
					if (value != null) {
						destExif.setAttribute(tag, value);
					}
				}
			}
		}
		destExif.saveAttributes();
	}

	public static boolean saveBitmap(Bitmap bitmap, File file, int quality) {
		// Quality outside 1..100 becomes 50. PNG output ignores quality because PNG is lossless.
		if (quality > 100 || quality <= 0) {
			quality = 50;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			boolean compressed = false;
			file.getParent();
			// Only a path ending exactly in lowercase .jpg is written as JPEG; any other name,
			// including .jpeg or .JPG, gets PNG bytes.
			if (file.getPath().endsWith(".jpg")) {
				compressed = bitmap.compress(CompressFormat.JPEG, quality, fos);
			} else {
				compressed = bitmap.compress(CompressFormat.PNG, quality, fos);
			}
			return compressed;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Once the stream is open it is flushed and closed on every path. Close errors are
			// only printed, so the return value reflects compress alone.
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static Bitmap decodeSampledBitmap(String imagePath, int reqWidth,
			int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		
		// A bounds-only decode reports -1 when BitmapFactory cannot read the header, so the EXIF
		// size tags are tried instead, each defaulting to 1. If the EXIF read fails too, both
		// sides stay -1, their product is 1, and the sample size works out to 1.
		if(options.outHeight == -1 || options.outWidth == -1){
			try {
				ExifInterface exifInterface = new ExifInterface(imagePath);
				int imageLength = exifInterface.getAttributeInt(
						ExifInterface.TAG_IMAGE_LENGTH, 1);
				int imageWidth = exifInterface.getAttributeInt(
						ExifInterface.TAG_IMAGE_WIDTH, 1);
				options.outHeight = imageLength;
				options.outWidth = imageWidth;
			} catch (IOException e) { 
				e.printStackTrace();
			}
		}
		
		// Example: a 4000x3000 image with a 720x1080 request gives ceil(sqrt(12,000,000 /
		// 777,600)) = ceil(3.93) = 4, so the image decodes at 1000x750.
		options.inSampleSize = calculateInSampleSize(options, -1, reqWidth*reqHeight);
		options.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeFile(imagePath, options);
		} catch (Exception e) {
			// Any exception thrown while decoding yields null instead of propagating.
			return null;
		}
	}
	
	public static Bitmap decodeScreenSizedBitmap(String imagePath, Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The budget is the display's pixel count, so swapping width and height for orientation
		// gives the same result.
		return decodeSampledBitmap(imagePath, dm.widthPixels, dm.heightPixels);
	}

	public static void saveToGallery(File file, Context context) {
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		// The name is a DCIM/Camera path stamped with the current milliseconds and .png.
		// insertImageToGallery uses its file name as the title and its URI for the scan broadcast.
		File newFile = new File(FileUtils.getCameraPhotoPath());
		FileUtils.insertImageToGallery(context, bitmap, newFile);
	}

	private static String getCameraPhotoPath() {
		return Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM)
				+ "/Camera/" + System.currentTimeMillis() + ".png";
	}

	private static void insertImageToGallery(Context context, Bitmap image,
			File imgFile) {
		MediaStore.Images.Media.insertImage(context.getContentResolver(),
				image, imgFile.getName(), "");
		// From KitKat on, a scan request for the single file is broadcast; older versions
		// broadcast MEDIA_MOUNTED for the whole external storage root instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent scanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(imgFile);
			scanIntent.setData(uri);
			context.sendBroadcast(scanIntent);
		} else {
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}
	}

	/**
	 * Returns null when the file is missing or is not a decodable image.
	 */
	public static String bitmapToBase64(File bitmapFile) {
		Bitmap bitmap = BitmapFactory.decodeFile(bitmapFile.getPath());
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The image is re-encoded as PNG at full quality whatever its source format.
		// Base64.DEFAULT wraps output lines, so the result contains newlines.
		bitmap.compress(CompressFormat.PNG, 100, baos);
		byte[] bytes = Base64.encode(baos.toByteArray(), Base64.DEFAULT);
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new String(bytes);
	}

	public static Bitmap base64ToBitmap(String base64str) {
		// decodeByteArray returns null when the bytes are not an image.
		byte[] bytes = Base64.decode(base64str, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public static int calculateInSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeSampleSize(options, minSideLength,
				maxNumOfPixels);

		int roundedSize;
		// Small sizes round up to a power of two and larger ones up to a multiple of 8: 3 becomes
		// 4, 5 becomes 8, 10 becomes 16.
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	private static int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		// lowerBound is the smallest factor that fits the pixel budget: the square root of the
		// image area over the budget, rounded up. upperBound is the largest factor that keeps both
		// sides at least minSideLength, or 128 when there is no side limit. Passing -1 turns off
		// either limit.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math
				.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(
				Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		// When the two limits conflict, the pixel budget wins.
		if (upperBound < lowerBound) {
			return lowerBound;
		}

		// With both limits off the image decodes at full size. With only the budget set,
		// lowerBound is used; otherwise the side limit's upperBound is returned.
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}
}
