/*
 * Static helpers. The two network checks share one lookup of the active network, and decodeBitmap
 * shrinks an image file to JPEG bytes for display.
 */
package com.jalmeTra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;

public class AndroidUtil {
	private static final int MAX_SIDE = 800; // 显示用图片的最大边长

	private AndroidUtil() {
	}

	/** 是否有可用网络 **/
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** 当前网络类型："WiFi"、"Mobile"，无网络时为"None" **/
	public static String getNetworkState(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected()) {
			return "None";
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "WiFi" : "Mobile";
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager gives null, which both callers treat as no network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** 读取图片并按比例缩小，返回用于显示的JPEG字节 **/
	public static byte[] decodeBitmap(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the image size into opts, without decoding pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles the sample size until the longer side fits. For example, 3000x2000 gives 3000,
		// then 1500, then 750 at sample 4.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 80; the bitmap is recycled afterwards because its bytes are already in the
		// stream.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		bitmap.recycle();
		return out.toByteArray();
	}
}
