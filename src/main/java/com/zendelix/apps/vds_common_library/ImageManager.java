/*
 * Decodes an image from a file path or from a stream at reduced resolution. Each decode first
 * reads only the image bounds, then picks a sample size with calculateInSampleSize, then decodes
 * the pixels. Neither decode method returns the bitmap: both hand it to onDecodeEnd, which does
 * nothing here, so a subclass must override it to receive the result. Only the path variant reads
 * the EXIF orientation and rotates the result.
 */
package com.zendelix.apps.vds_common_library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageManager {
	
	private final static String TAG = "ImageManager";
	
	public void decodeSampledBitmap(String path, int reqWidth, int reqHeight){
		Log.i(TAG,".decodeSampledBitmap: path: "+path);
		Log.i(TAG,".decodeSampledBitmap: reqWidth: "+reqWidth);
		Log.i(TAG,".decodeSampledBitmap: reqHeight: "+reqHeight);
		
		// Stays 0 if the EXIF data cannot be read, and the switch below then leaves the bitmap
		// unrotated.
		int orientation = 0;
		try{
			ExifInterface exif = new ExifInterface(path);
			
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			Log.i(TAG, ".decodeSampledBitmap: ORIENTATION_ROTATE = " + orientation);
		}catch(IOException e){
			Log.i(TAG,".decodeSampledBitmap: error creating ExifInterface: "+e.getMessage());
		}
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
    	// decode size
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call fills only outWidth and outHeight in options, so
		// its return value is not needed.
		BitmapFactory.decodeFile(path, options);
    	options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
    	options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		
		Matrix matrix = new Matrix();
		// Each rotation builds a new filtered bitmap from the whole source; any other orientation
		// value leaves the bitmap as decoded.
		switch (orientation) {
		  case ExifInterface.ORIENTATION_ROTATE_90:
		    matrix.postRotate(90);
		    bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
			break;
		  case ExifInterface.ORIENTATION_ROTATE_180:
		    matrix.postRotate(180);
		    bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
			break;
		  case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.postRotate(270);
			bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
				
		}
		
		// Passes the source path along with the decoded and possibly rotated bitmap.
		onDecodeEnd(path,bitmap);
	}

	public void decodeSampledBitmap(InputStream inputStream, int reqWidth, int reqHeight){
		Log.i(TAG,".decodeSampledBitmap: reqWidth: "+reqWidth);
		Log.i(TAG,".decodeSampledBitmap: reqHeight: "+reqHeight);

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// decode size
		options.inJustDecodeBounds = true;

		if(inputStream.markSupported()){
			// The bounds pass must not read past this 1 MiB mark limit, or the reset below fails.
			inputStream.mark(1024*1024);
		}else{
			Log.e(TAG,"Mark is not supported for this stream");
			// Buffered so the bounds pass can be rewound for the second decode.
			inputStream = new BufferedInputStream(inputStream);
			inputStream.mark(1024*1024);
		}


		BitmapFactory.decodeStream(inputStream,null,options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;

		try {
			// If reset throws, the error is only logged, and the second decode goes on from
			// wherever the first pass stopped.
			inputStream.reset();
		} catch (IOException e) {
			Log.e(TAG,"cannot reset input stream");
		}

		Bitmap bitmap = BitmapFactory.decodeStream(inputStream,null,options);

		// The stream variant has no path, so onDecodeEnd receives null for it.
		onDecodeEnd(null,bitmap);
	}

	protected void onDecodeEnd(String path,Bitmap bitmap) {};

		
	/**
	 * Returns 1 when the image already fits both requested sizes; otherwise it rounds the smaller
	 * of the height and width ratios. For a 4000x3000 image and a 1000x1000 request, heightRatio
	 * is 3.0 and widthRatio is 4.0, so the result is 3.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
    	final int height = options.outHeight;
    	final int width = options.outWidth;

		Log.i(TAG,".calculateInSampleSize: width: "+width);
		Log.i(TAG,".calculateInSampleSize: height: "+height);
		Log.i(TAG,".calculateInSampleSize: reqWidth: "+reqWidth);
		Log.i(TAG,".calculateInSampleSize: reqHeight: "+reqHeight);
    	int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
	        // Calculate ratios of height and width to requested height and width
	        final float heightRatio = (float)height / (float)reqHeight;
	        final float widthRatio = (float)width / (float)reqWidth;
	
	        // Choose the smallest ratio as inSampleSize value, this will guarantee
	        // a final image with both dimensions larger than or equal to the
	        // requested height and width.
	        inSampleSize = heightRatio < widthRatio ? Math.round(heightRatio) : Math.round(widthRatio);
	    }
		Log.i(TAG,".calculateInSampleSize: result: "+inSampleSize);
	    return inSampleSize;
	}
}
