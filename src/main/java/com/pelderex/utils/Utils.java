/*
 * Turns photo bytes into an Android Bitmap through native code. The static block loads two native
 * libraries and ignores link failures. decodeWlt has the native routine fill a BMP buffer, then
 * decodes that buffer with BitmapFactory.
 */
package com.pelderex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class Utils {

	private static final String TAG = "precision.utils";

	private static final int mPhotoWidth = 102;
	private static final int mPhotoHeight = 126;
	private static final int mPhotoWidthBytes = 308;

	// Decodes WLT photo data into a BMP image; returns a negative value on failure
	private static native int dewlt(byte[] wlt, byte[] bmp);
	public static native int getJNIVersion();
	
	static {
		// Load failures are swallowed so the class still loads, and decodeWlt's own catch then
		// returns null.
		try {
			System.loadLibrary("wlt2bmp");
		} catch (UnsatisfiedLinkError e) {
		}
		
		try {
			System.loadLibrary("dewlt-jni");
			Log.i(TAG, "JNI ver:"+getJNIVersion());
		} catch (UnsatisfiedLinkError e) {
		}
		
	}
	
	public static Bitmap decodeWlt(byte[] photo) {
		int code = -1;
		
		// 308 bytes per row × 126 rows + 54 header bytes = 38862 bytes.
		byte[] bitmap = new byte[mPhotoWidthBytes * mPhotoHeight + 54];
		try{
			code = dewlt(photo, bitmap);
		}catch(UnsatisfiedLinkError e){
			e.printStackTrace();
		}
		// code stays -1 when the native call is unavailable.
		if(code < 0)
			return null;
		return BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
				
	}

}
