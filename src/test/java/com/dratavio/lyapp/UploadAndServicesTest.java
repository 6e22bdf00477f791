/*
 * Robolectric tests for photo upload, photo selection and the helper services. UploadMain and
 * SelectPicActivity are driven through their buttons and activity results. UploadUtil is called
 * directly with a listener that records the result code, the message and the progress. On the
 * server side, tests read the bytes it stored under the work folder, or give it a partial file to
 * resume from, and they stop or replace it to force failures. Further tests cover LogCollector's
 * upload, ServerUtil.android_login's return codes, ReflectSoapObject's bean mapping and the MD5
 * helper.
 */
package com.dratavio.lyapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratavio.user.Notice;
import com.dratavio.user.UserData;
import com.dratavio.user.UserDataManager;
import com.jalmeTra.ReflectSoapObject;
import com.jalmeTra.ServerUtil;
import com.jalmeTra.UploadUtil;
import com.qihoo.linker.logcollector.LogCollector;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UploadAndServicesTest extends AppTestBase {

	@Test
	public void uploadMainUploadsThePickedPhotoAndReturnsItsName() throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		// A real 64×48 PNG is written so the activity can decode it and show a drawable.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadMain.class);
		// file_type selects the server folder, which is why the stored copy is read from
		// uploads/file_leave.
		intent.putExtra("file_type", "file_leave");
		UploadMain upload = open(UploadMain.class, intent);
		upload.findViewById(R.id.return_submit).performClick();
		// Submitting before any upload is refused.
		assertEquals("照片未上传！", ShadowToast.getTextOfLatestToast());

		upload.findViewById(R.id.imageView).performClick();
		Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
		assertEquals(SelectPicActivity.class.getName(), target(pick));
		// SelectPicActivity's result passes the file path as photo_path.
		shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("photo_path", photo.getPath()));
		assertNotNull(((ImageView) upload.findViewById(R.id.imageView)).getDrawable());

		upload.findViewById(R.id.uploadImage).performClick();
		TextView result = (TextView) upload.findViewById(R.id.uploadImageResult);
		idleUntil(() -> "文件上传成功！".equals(result.getText().toString()));
		// The server stores the file under its MD5 plus the original extension, and that name is
		// returned to the caller as return_filename.
		String name = UploadUtil.getMd5ByFile(photo) + ".png";
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(uploaded("file_leave", name)));
		upload.findViewById(R.id.return_submit).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
		assertEquals(name, shadowOf(upload).getResultIntent().getStringExtra("return_filename"));

		upload = open(UploadMain.class, intent);
		// The back button cancels even though a photo could be chosen.
		upload.findViewById(R.id.button_back).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
		assertTrue(upload.isFinishing());
	}

	@Test
	public void selectPicReturnsTheTakenOrPickedPhoto() {
		// the device's media store, which turns the photo's file into the camera's content URI
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		SelectPicActivity select = open(SelectPicActivity.class);
		select.findViewById(R.id.btn_take_photo).performClick();
		Intent camera = shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertEquals(MediaStoreProvider.PHOTO, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// A camera result with no data still yields a path to an existing .jpg file.
		shadowOf(select).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		String taken = shadowOf(select).getResultIntent().getStringExtra("photo_path");
		assertTrue(taken, taken.endsWith(".jpg") && new File(taken).exists());

		select = open(SelectPicActivity.class);
		select.findViewById(R.id.btn_pick_photo).performClick();
		Intent gallery = shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(select).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File("/sdcard/DCIM/a.jpg"))));
		assertEquals("/sdcard/DCIM/a.jpg", shadowOf(select).getResultIntent().getStringExtra("photo_path"));

		select = open(SelectPicActivity.class);
		select.findViewById(R.id.btn_cancel).performClick();
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
	}

	@Test
	public void uploadSendsEveryPartAndResumesFromTheServersSize() throws Exception {
		// 3 × 128 × 1024 + 1000 = 394216 bytes, sent in several requests; the stored copy must
		// match byte for byte.
		File file = file("parts.jpg", 3 * 128 * 1024 + 1000);
		Listener listener = upload(file);
		assertEquals(UploadUtil.UPLOAD_SUCCESS_CODE, listener.code);
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(uploaded("test", listener.message)));

		file = file("resume.jpg", 200 * 1024);
		Path held = uploaded("test", UploadUtil.getMd5ByFile(file) + ".jpg");
		Files.createDirectories(held.getParent());
		// The server already holds the first 150000 bytes under the name the upload will use.
		Files.write(held, java.util.Arrays.copyOf(Files.readAllBytes(file.toPath()), 150000));
		listener = upload(file);
		assertEquals(UploadUtil.UPLOAD_SUCCESS_CODE, listener.code);
		// The first progress value is 150000 + 1024 = 151024, so sending began at the server's
		// size and not at zero.
		assertEquals(150000 + 1024, (int) listener.progress.get(0));
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(held));
	}

	@Test
	public void uploadReportsLargeMissingAndUnreachable() throws Exception {
		// One byte over 5 MiB, which is refused as too large.
		Listener listener = upload(file("large.jpg", 5 * 1024 * 1024 + 1));
		assertEquals(UploadUtil.UPLOAD_SERVER_ERROR_CODE, listener.code);
		assertEquals("上传失败：文件过大！", listener.message);
		listener = upload(new File("/no/such/photo.jpg"));
		assertEquals(UploadUtil.UPLOAD_FILE_NOT_EXISTS_CODE, listener.code);
		assertEquals("文件不存在", listener.message);
		server.stop();
		server = null;
		listener = upload(file("offline.jpg", 1000));
		assertEquals(UploadUtil.UPLOAD_SERVER_ERROR_CODE, listener.code);
		assertEquals("上传失败：无法连接服务器", listener.message);

		// the connection drops while the part is sent
		replaceServer(exchange -> {
			if (exchange.getRequestURI().getPath().equals("/UploadedSize")) {
				answer(exchange, "0");
			} else {
				exchange.close();
			}
		});
		listener = upload(file("dropped.jpg", 1000));
		assertEquals(UploadUtil.UPLOAD_SERVER_ERROR_CODE, listener.code);
	}

	@Test
	public void logCollectorSendsTheKeptExceptionWithTheUuid() throws Exception {
		// The log file is named by the app's state UUID under the work folder's logs directory.
		Path log = work.resolve("logs").resolve(LYApplication.STATE_UUID + ".log");
		Files.deleteIfExists(log);
		LogCollector.writeException(new IllegalStateException("version lookup failed"));
		LogCollector.upload(true); // off WiFi: held back
		// After 300 ms with no file, the WiFi-only upload is known to have held the log back.
		idleFor(300);
		assertFalse(Files.exists(log));
		LogCollector.upload(false);
		idleUntil(() -> Files.exists(log));
		// The uploaded log holds the exception's class and message.
		assertTrue(new String(Files.readAllBytes(log), StandardCharsets.UTF_8)
				.contains("java.lang.IllegalStateException: version lookup failed"));
	}

	@Test
	public void androidLoginLogsTheSavedUserIn() {
		// -1 means no saved user.
		assertEquals(-1, ServerUtil.android_login(RuntimeEnvironment.getApplication()));
		saveUser(zhangsan());
		LoginActivity.mUser = null;
		// 1 means success, and the static user is filled from the store.
		assertEquals(1, ServerUtil.android_login(RuntimeEnvironment.getApplication()));
		assertEquals("zhangsan", LoginActivity.mUser.getUserName());
		UserData changed = zhangsan();
		changed.setUserPwd("changed elsewhere");
		UserDataManager.getInstance(RuntimeEnvironment.getApplication()).updateUserData(changed);
		UserDataManager.closeDataBase();
		LoginActivity.mUser = null;
		// The stored password no longer matches, so the result is 0 and no user is set.
		assertEquals(0, ServerUtil.android_login(RuntimeEnvironment.getApplication()));
		assertNull(LoginActivity.mUser);
		server.stop();
		server = null;
		// -2 means the server could not be reached.
		assertEquals(-2, ServerUtil.android_login(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void reflectTurnsSoapObjectsIntoBeans() throws Exception {
		assertNull(ReflectSoapObject.reflect(Notice.class, null));
		// Numeric strings are turned into int fields, and a property with no matching field is
		// skipped.
		SoapObject one = new SoapObject("ns", "Notice").addProperty("id", "5").addProperty("type", "3")
				.addProperty("title", "考勤").addProperty("unknown", "x");
		Notice notice = (Notice) ReflectSoapObject.reflect(Notice.class, one).get(0);
		assertEquals(5, notice.getId());
		assertEquals(3, notice.getType());
		assertEquals("考勤", notice.getTitle());
		Vector<SoapObject> two = new Vector<SoapObject>();
		two.add(one);
		two.add(new SoapObject("ns", "Notice").addProperty("id", "6"));
		// A Vector of SoapObjects gives one bean per element.
		assertEquals(2, ReflectSoapObject.reflect(Notice.class, two).size());
		try {
			// A SoapObject whose name differs from the bean class must throw.
			ReflectSoapObject.reflect(Notice.class, new SoapObject("ns", "UserData").addProperty("id", "1"));
			fail("a SoapObject of another name was accepted");
		} catch (Exception expected) {
		}
		File abc = file("abc.txt", 0);
		Files.write(abc.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
		// getMd5ByFile returns the lowercase 32-character hex digest of the file's bytes.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", UploadUtil.getMd5ByFile(abc));
	}

	/**
	 * Where the server keeps an uploaded file: work/uploads/<type>/<name>.
	 */
	private static Path uploaded(String type, String name) {
		return work.resolve("uploads").resolve(type).resolve(name);
	}

	private static File file(String name, int size) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		byte[] bytes = new byte[size];
		// Seeding with the size makes the content the same on every run for a given size; size 0
		// writes an empty file.
		new Random(size).nextBytes(bytes);
		Files.write(file.toPath(), bytes);
		return file;
	}

	/**
	 * The listener is set on the UploadUtil singleton, so each call replaces the one before; the
	 * method returns once a done message has arrived.
	 */
	private static Listener upload(File file) throws Exception {
		Listener listener = new Listener();
		UploadUtil.getInstance().setOnUploadProcessListener(listener);
		UploadUtil.getInstance().uploadFile(file.getPath(), "test");
		idleUntil(() -> listener.message != null);
		return listener;
	}

	/**
	 * Only call returns data, the camera URI under EXTRA_STREAM; the other methods return null or
	 * 0.
	 */
	public static class MediaStoreProvider extends android.content.ContentProvider {
		static final Uri PHOTO = Uri.parse("content://media/external/images/media/1");

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, PHOTO);
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, android.content.ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	static class Listener implements UploadUtil.OnUploadProcessListener {
		/**
		 * These fields are volatile because idleUntil reads them while waiting for the upload to
		 * report.
		 */
		volatile int code;
		volatile String message;
		final List<Integer> progress = new ArrayList<Integer>();

		public void onUploadDone(int responseCode, String msg) {
			code = responseCode;
			message = msg;
		}

		public void onUploadProcess(int uploadSize) {
			progress.add(uploadSize);
		}

		/**
		 * The file size reported before sending is not needed by these tests.
		 */
		public void initUpload(int fileSize) {
		}
	}
}
