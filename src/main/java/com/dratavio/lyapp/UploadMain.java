/*
 * Activity that lets the user pick a photo through SelectPicActivity, preview it, upload it with
 * the UploadUtil singleton and return the server reply to its caller. UploadUtil's callbacks
 * (initUpload, onUploadProcess, onUploadDone) are wrapped into Messages and posted to one Handler,
 * which drives the progress bar, result text and button states. The upload_result flag links the
 * steps: it becomes true only on a successful done message and is cleared when a new photo is
 * chosen, and the submit button returns data only while it is true. The file_type extra from the
 * launching Intent is passed through to uploadFile.
 */
package com.dratavio.lyapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmeTra.AndroidUtil;
import com.jalmeTra.UploadUtil;

public class UploadMain extends Activity implements View.OnClickListener,
		UploadUtil.OnUploadProcessListener {
	/**
	 * Values 1, 2, 4 and 5 are Handler message codes; TO_SELECT_PHOTO (3) is the request code for
	 * startActivityForResult.
	 */
	protected static final int TO_UPLOAD_FILE = 1;
	protected static final int UPLOAD_FILE_DONE = 2; // 上传文件完成
	private static final int UPLOAD_INIT_PROCESS = 4;// 初始化上传进程
	private static final int UPLOAD_IN_PROCESS = 5; // 上传中
	public static final int TO_SELECT_PHOTO = 3;
	/**
	 * Holds the server reply text after a successful upload; returned to the caller under the same
	 * extra name.
	 */
	private String return_filename = "";
	private String file_type = null; // 类别标示
	private Button uploadButton, return_submit;
	private TextView uploadImageResult;
	private ImageView imageView;
	private ProgressDialog progressDialog;
	private ProgressBar progressBar;
	/**
	 * Static, so it outlives this instance; onActivityResult recycles it before decoding the next
	 * photo.
	 */
	private static Bitmap bm = null; // 上传的图片
	private String picPath = null; // 上传照片的地址
	private boolean upload_result = false;

	// 编写上传文件的确认按钮事件
	private View.OnClickListener clickListener_return_submit = new View.OnClickListener() {

		public void onClick(View v) {
			// Only a prior success message sets upload_result, so an unfinished or failed upload
			// returns nothing and shows a toast.
			if (upload_result) {
				Intent data = new Intent();
				data.putExtra("return_filename", return_filename);
				UploadMain.this.setResult(RESULT_OK, data);
				UploadMain.this.finish();
			} else {
				Toast.makeText(UploadMain.this, "照片未上传！", Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	/**
	 * Built on the thread that constructs the activity, so every UI change below runs there even
	 * when the upload callbacks arrive from another thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case UPLOAD_IN_PROCESS:
				// arg1 is the uploaded size, read against the max set by UPLOAD_INIT_PROCESS, so
				// the init message must arrive first for the bar to scale.
				progressBar.setProgress(msg.arg1);
				break;
			case UPLOAD_INIT_PROCESS:
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setMax(msg.arg1);
				break;
			case TO_UPLOAD_FILE:
				// The button is disabled before starting so a second tap cannot launch a parallel
				// upload.
				uploadButton.setClickable(false);
				uploadButton.setBackgroundResource(R.drawable.retry_img_bn_style);
				toUploadFile();
				break;
			case UPLOAD_FILE_DONE:
				// Success needs arg1 == UPLOAD_SUCCESS_CODE and a reply without "error"; msg.obj must
				// be non-null or toString throws.
				if (msg.arg1 == UploadUtil.UPLOAD_SUCCESS_CODE && !msg.obj.toString().contains("error")) {
					upload_result = true;
					return_filename = msg.obj.toString();
					uploadImageResult.setText("文件上传成功！");
					uploadButton.setClickable(false);
					uploadButton
							.setBackgroundResource(R.drawable.upload_img_bn_style);
				} else {
					upload_result = false;
					uploadImageResult.setText("上传中断，请续传。(详细错误:" + msg.obj.toString()
							+ ")");
					// On failure the button is clickable again with the retry look, so the same
					// picPath can be resent.
					uploadButton.setClickable(true);
					uploadButton
							.setBackgroundResource(R.drawable.retry_img_bn_style);
				}
				// Hidden in both branches once the upload has ended.
				progressBar.setVisibility(View.GONE);
				break;
			default:
				break;

			}
			super.handleMessage(msg);
		}

	};
	// 编写返回按钮事件
	private ImageButton button_back;
	private View.OnClickListener button_back_click = new View.OnClickListener() {
		public void onClick(View v) {
			Intent data = new Intent();
			UploadMain.this.setResult(RESULT_CANCELED, data);
			UploadMain.this.finish();
		}

	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, which is why this comes before
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upload);
		ExitApplication.getInstance().addActivity(this);

		// 获得上次传递过来的文件名称标示
		file_type = getIntent().getStringExtra("file_type");
		// 返回按钮
		button_back = (ImageButton) this.findViewById(R.id.button_back);
		button_back.setOnClickListener(button_back_click);
		initView();

	}

	private void initView() {

		uploadButton = (Button) this.findViewById(R.id.uploadImage);
		return_submit = (Button) this.findViewById(R.id.return_submit);
		uploadButton.setOnClickListener(this);
		return_submit.setOnClickListener(clickListener_return_submit);
		imageView = (ImageView) this.findViewById(R.id.imageView);
		imageView.setOnClickListener(this);
		uploadImageResult = (TextView) this.findViewById(R.id.uploadImageResult);
		uploadImageResult.setText("请选择图片,图片大小不能超过5M。");

		progressDialog = new ProgressDialog(this);
		progressBar = (ProgressBar) this.findViewById(R.id.progressBar1);

	}

	/**
	 * 上传按钮和图片的点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.uploadImage:
			// picPath stays null until a photo is returned from SelectPicActivity.
			if (picPath != null) {
				handler.sendEmptyMessage(TO_UPLOAD_FILE);
			} else {
				Toast.makeText(this, "上传的文件路径出错", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.imageView:
			// Cleared so that submitting cannot return the filename of an earlier photo.
			upload_result = false;
			uploadImageResult
					.setText("请点击\"上传照片\"，\r\n成功上传后再点击\"确认提交\"。");
			Intent intent = new Intent(this, SelectPicActivity.class);
			startActivityForResult(intent, TO_SELECT_PHOTO);
			break;
		default:
			break;
		}

	}

	/**
	 * 选择照片后结束
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == TO_SELECT_PHOTO) {
				// The old bitmap is recycled and dropped before the new one is decoded.
				if (bm != null && !bm.isRecycled()) {
					bm.recycle();
					bm = null;
				}
				System.gc();
				picPath = data.getStringExtra("photo_path");
				// The whole byte array from AndroidUtil.decodeBitmap is decoded; the method is
				// called a second time only to get the length.
				bm = BitmapFactory.decodeByteArray(
						AndroidUtil.decodeBitmap(picPath), 0,
						AndroidUtil.decodeBitmap(picPath).length);
				imageView.setImageBitmap(bm);
				// Re-enabled because a successful earlier upload leaves the button unclickable.
				uploadButton.setClickable(true);
				uploadButton.setBackgroundResource(R.drawable.upload_img_bn_style);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onUploadDone(int responseCode, String message) {
		// The dialog is dismissed here directly; the result itself goes through the handler.
		progressDialog.dismiss();
		Message msg = Message.obtain();
		msg.what = UPLOAD_FILE_DONE;
		msg.arg1 = responseCode;
		msg.obj = message;
		handler.sendMessage(msg);
	}

	/**
	 * Registers this activity as the listener before starting, so the progress and done callbacks
	 * reach it.
	 */
	private void toUploadFile() {
		uploadImageResult.setText("正在上传中...");
		progressDialog.setMessage("正在上传文件...");
		progressDialog.show();
		UploadUtil uploadUtil = UploadUtil.getInstance();
		uploadUtil.setOnUploadProcessListener(this);
		uploadUtil.uploadFile(picPath, file_type);
	}

	@Override
	public void onUploadProcess(int uploadSize) {
		// Forwards progress to the handler rather than touching the bar from the caller's thread.
		Message msg = Message.obtain();
		msg.what = UPLOAD_IN_PROCESS;
		msg.arg1 = uploadSize;
		handler.sendMessage(msg);

	}

	@Override
	public void initUpload(int fileSize) {
		// arg1 carries the total size, which becomes the progress bar's max.
		Message msg = Message.obtain();
		msg.what = UPLOAD_INIT_PROCESS;
		msg.arg1 = fileSize;
		handler.sendMessage(msg);

	}

}
