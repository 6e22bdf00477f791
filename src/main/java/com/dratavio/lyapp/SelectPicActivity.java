/*
 * Lets the user take a photo or pick one from the gallery, then returns its file path to the
 * caller as photo_path. onClick starts the camera or the picker under TAKE_PHOTO or PICK_PHOTO,
 * and onActivityResult turns the answer into a path, using pathOf for gallery Uris. The cancel
 * button finishes without a result. A cancelled answer, or one that gives no path, leaves the
 * screen open with no result set.
 */
package com.dratavio.lyapp;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.io.File;

/**
 * 选择照片：拍照或从相册选取，以"photo_path"返回图片文件路径；取消时不返回结果
 */
public class SelectPicActivity extends Activity implements View.OnClickListener {
	public static final int TAKE_PHOTO = 1;
	public static final int PICK_PHOTO = 2;
	/**
	 * Set just before the camera starts and read back in onActivityResult. With EXTRA_OUTPUT the
	 * camera writes to this file, so the path comes from here and not from the returned Intent.
	 */
	private File photoFile; // 拍照保存的文件

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_pic_layout);
		ExitApplication.getInstance().addActivity(this);
		((Button) findViewById(R.id.btn_take_photo)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_pick_photo)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_cancel)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			dir.mkdirs();
			// Named after the current time in milliseconds, so each shot gets a new file in DCIM.
			photoFile = new File(dir, System.currentTimeMillis() + ".jpg");
			Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			startActivityForResult(capture, TAKE_PHOTO);
			break;
		case R.id.btn_pick_photo:
			Intent pick = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(pick, PICK_PHOTO);
			break;
		// Reached by btn_cancel, the only other button that uses this listener.
		default:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			String path = null;
			if (requestCode == TAKE_PHOTO) {
				path = photoFile.getPath();
			} else if (requestCode == PICK_PHOTO && data != null && data.getData() != null) {
				path = pathOf(data.getData());
			}
			if (path != null) {
				Intent result = new Intent();
				result.putExtra("photo_path", path);
				setResult(RESULT_OK, result);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 相册返回的Uri转为文件路径 */
	private String pathOf(Uri uri) {
		// A file Uri already holds the path. Other Uris are looked up in the media store's DATA
		// column, first row only, and give null when the query returns no cursor or no rows.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}
}
