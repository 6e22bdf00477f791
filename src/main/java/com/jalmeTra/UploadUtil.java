/*
 * Uploads a file of up to 5 MB to the server in resumable chunks and reports progress through
 * OnUploadProcessListener. uploadFile validates the path and starts a worker thread running
 * toUploadFile. toUploadFile names the upload after the file's MD5 hex digest plus its extension,
 * then loops. Each pass calls getBreakpoint to ask checkURL how many bytes the server already
 * holds, and uploadData posts the next chunk from that offset. file, file_name and RequestType are
 * instance fields of the singleton that these methods share. A listener must be set before
 * uploading, because every outcome is reported through it.
 */
package com.jalmeTra;

import com.dratavio.lyapp.LYApplication;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class UploadUtil {
	/**
	 * Both URLs are built once, when the class is initialised, from LYApplication.serverUrl.
	 */
	private static final String requestURL = LYApplication.serverUrl
			+ "UploadServlet";
	private static final String checkURL = LYApplication.serverUrl
			+ "UploadedSize";
	/**
	 * Generated once per process and reused for every request.
	 */
	private static final String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
	private static final String PREFIX = "-----";
	private static final String LINE_END = "\r\n";
	private static final String CONTENT_TYPE = "multipart/form-data"; // 内容类型
	private static final String CHARSET = "UTF-8";

	protected static final int WHAT_TO_UPLOAD = 1;
	protected static final int WHAT_UPLOAD_DONE = 2;

	/**
	 * Codes passed to onUploadDone. On success the message is the server-side file name.
	 */
	public static final int UPLOAD_SUCCESS_CODE = 1;
	public static final int UPLOAD_FILE_NOT_EXISTS_CODE = 2;
	public static final int UPLOAD_SERVER_ERROR_CODE = 3;

	/**
	 * Created lazily by the first getInstance call.
	 */
	private static UploadUtil uploadUtil;
	private OnUploadProcessListener onUploadProcessListener;

	private int readTimeOut = 10 * 1000; // 读取超时
	private int connectTimeout = 10 * 1000; // 超时时间
	private File file; // 上传文件
	private String file_name; // 上传的文件名
	private String RequestType; // 上传请求的文件类型
	/**
	 * 131072 bytes. uploadData stops reading once a chunk reaches at least this size.
	 */
	private final int partSize = 128 * 1024;// 设置每次传输最大传输128k

	/** 单例模式，返回UploadUtil实例 **/
	public static UploadUtil getInstance() {
		if (null == uploadUtil) {
			uploadUtil = new UploadUtil();
		}
		return uploadUtil;
	}

	private UploadUtil() {
	};

	/**
	 * 上传文件,uFile为文件路径
	 **/
	public void uploadFile(final String uFile, final String RequestType) {
		// A null path is reported synchronously on the caller's thread.
		if (uFile == null) {
			/** 设置上传完成监听 **/
			sendMessage(UPLOAD_FILE_NOT_EXISTS_CODE, "文件不存在");// 文件不存在
		} else {
			try {
				// The file field is set even when the file turns out not to exist.
				final File file = new File(uFile);
				this.file = file;
				if (!file.exists()) {
					sendMessage(UPLOAD_FILE_NOT_EXISTS_CODE, "文件不存在");// 文件不存在
				} else if (file.length() <= 1024 * 1024 * 5) {
					// Every listener callback from toUploadFile arrives on this worker thread, not
					// on the caller's.
					new Thread(new Runnable() {
								public void run() {
									/** 上传文件 **/
									toUploadFile(file, RequestType);
								}
							}).start();
				} else {
					sendMessage(UPLOAD_SERVER_ERROR_CODE, "上传失败：文件过大！");
				}
			} catch (Exception e) {
				sendMessage(UPLOAD_FILE_NOT_EXISTS_CODE, "文件不存在");// 文件不存在;
				e.printStackTrace();
			}
		}
	}

	/**
	 * uploadFile的工作函数，可断点上传
	 * 
	 * @param file
	 *            文件
	 * @param RequestType
	 *            上传类型
	 */
	private void toUploadFile(File file, String RequestType) {
		// md5 stays null if the file cannot be opened, and getMd5ByFile also returns null when
		// hashing fails.
		String md5 = null;
		try {
			md5 = getMd5ByFile(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		// "photo.jpg" becomes digest + ".jpg". A name without a dot splits into one part, so
		// "README" gives digest + ".README".
		String[] part_name = file.getName().split("\\."); // 分割文件后缀
		String file_name = md5 + "." + part_name[part_name.length - 1];

		// Stored in fields because getBreakpoint and uploadData read them instead of taking
		// parameters.
		this.file_name = file_name;
		this.RequestType = RequestType;

		System.out.println("file_name:" + file_name);

		// A 307,200-byte file needs three chunk posts (131072, 131072 and 45056 bytes). The fourth
		// check returns 307200 and ends the loop with success. The first failure also ends the
		// loop, after one error report.
		long offset = 0L;
		while (true) {
			try {
				offset = getBreakpoint();
				if (offset == file.length()) {
					sendMessage(UPLOAD_SUCCESS_CODE, file_name);
					break;
				}
			} catch (Exception e) {// 无法连接上传服务器
				e.printStackTrace();
				sendMessage(UPLOAD_SERVER_ERROR_CODE, "上传失败：无法连接服务器");
				break;
			}
			try {
				uploadData(offset);
			} catch (IOException e) {
				e.printStackTrace();
				sendMessage(UPLOAD_SERVER_ERROR_CODE, "上传失败：" + e.getMessage());
				break;
			}
		}
	}

	/** 通过checkURL获得已上传文件大小，以断点上传实现 **/
	private long getBreakpoint() throws IOException {
		// The server finds the partial file by its MD5-based name and request type.
		URL url = new URL(checkURL + "?file_name=" + file_name + "&type="
				+ RequestType);

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(readTimeOut);
		conn.setConnectTimeout(connectTimeout);
		conn.setDoInput(true); // 允许输入流
		conn.setDoOutput(true); // 允许输出流
		conn.setUseCaches(false); // 不允许使用缓存

		conn.setRequestProperty("Charset", CHARSET); // 设置编码
		conn.setRequestProperty("connection", "keep-alive");

		BufferedReader br = null;
		// Up to three connection attempts are made, and their exceptions are ignored. br stays
		// null only if all three fail.
		for (int i = 0; i < 3; i++) {
			try {
				conn.connect();
				br = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				break;
			} catch (Exception e) {
			}
		}
		if (br == null) {
			throw new IOException("上传失败：无法连接服务器1");
		}
		StringBuffer sb = new StringBuffer();
		String lines = null;
		while ((lines = br.readLine()) != null) {
			sb.append(lines);
		}
		br.close();
		conn.disconnect();
		// An empty body throws here. A non-numeric body makes parseLong throw
		// NumberFormatException, and toUploadFile reports both as a failure to connect.
		if (sb.toString().length() == 0) {
			throw new IOException("上传失败：无法连接服务器2");
		}
		return Long.parseLong(sb.toString());
	}

	/**
	 * 从offset处上传一块数据（最多partSize字节）<br>
	 * 服务器返回success或complete表示本块上传成功，否则抛出IOException，由toUploadFile报告
	 * 
	 * @throws IOException
	 */
	private void uploadData(long offset) throws IOException {
		// Sends one multipart POST with the form fields type, offset and length and a file part.
		// The raw bytes sit between five-asterisk markers. The server must answer exactly
		// "success" or "complete".
		URL url = new URL(requestURL);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(readTimeOut);
		conn.setConnectTimeout(connectTimeout);

		conn.setDoInput(true); // 允许输入流
		conn.setDoOutput(true); // 允许输出流
		conn.setUseCaches(false); // 不允许使用缓存
		conn.setRequestMethod("POST"); // 请求方式

		// Chunked streaming with the default chunk size, so the body is sent without buffering it
		// to compute a Content-Length.
		conn.setChunkedStreamingMode(0);
		conn.setRequestProperty("Charset", CHARSET); // 设置编码
		conn.setRequestProperty("connection", "keep-alive");
		conn.setRequestProperty("user-agent",
				"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
		conn.setRequestProperty("Content-Type", CONTENT_TYPE
				+ ";boundary=" + BOUNDARY);

		OutputStream outputStream = conn.getOutputStream();
		DataOutputStream dos = new DataOutputStream(outputStream);
		StringBuffer sb = null;
		Map<String, String> param = new HashMap<String, String>();
		/***
		 * 以下是用于上传参数 键值对保存
		 */
		if (param != null && param.size() > 0) {
			Iterator<String> it = param.keySet().iterator();
			while (it.hasNext()) {
				sb = new StringBuffer();
				String key = it.next();
				String value = param.get(key);
				// ----------------------- 分隔字符串
				sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
				sb.append(
						"Content-Disposition: form-data; name=\"" + key + "\"")
						.append(LINE_END).append(LINE_END);
				sb.append(value).append(LINE_END);
				dos.write(sb.toString().getBytes());
			}
		}

		// ------------------- 分割线 请求格式为form-data类型
		sb = new StringBuffer();
		// The type, offset and length values are carried in a value attribute of each part's
		// header, and the part bodies are empty.
		sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
		sb.append("Content-Disposition:form-data; name=\"type\"; value=\""
				+ RequestType + "\"" + LINE_END);
		sb.append(LINE_END);
		dos.write(sb.toString().getBytes());

		sb = new StringBuffer();
		sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
		sb.append("Content-Disposition:form-data; name=\"offset\"; value=\""
				+ offset + "\"" + LINE_END);
		sb.append(LINE_END);
		dos.write(sb.toString().getBytes());

		sb = new StringBuffer();
		sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
		sb.append("Content-Disposition:form-data; name=\"length\"; value=\""
				+ file.length() + "\"" + LINE_END);
		sb.append(LINE_END);
		dos.write(sb.toString().getBytes());

		sb = new StringBuffer();
		sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
		sb.append(
				"Content-Disposition:form-data; name=\"img\"; filename=\""
						+ file_name + "\"" + LINE_END);
		sb.append("Content-Type:application/octet-stream" + LINE_END);
		sb.append(LINE_END);
		dos.write(sb.toString().getBytes());

		// Called for every chunk with the full file length. The int cast holds because files are
		// capped at 5 MB.
		onUploadProcessListener.initUpload((int) file.length()); // 设置进度条的最大进度为文件的长度

		byte[] bytes = new byte[1024];
		int len = 0;
		// Progress is the absolute position in the file, so the first read of a chunk at offset
		// 131072 reports 132096.
		int curLen = (int) offset;// 每次读入数据加入此变量
		int uploadedSize = 0;
		dos.write(new byte[] { '*', '*', '*', '*', '*' }); // 块开头标志
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		// Starts at the server-reported offset, so bytes the server already stores are not sent
		// again.
		raf.seek(offset);
		try {
			// Reads of up to 1024 bytes continue until at least partSize bytes are sent or the
			// file ends. With full reads a chunk is exactly 131072 bytes.
			do {
				len = raf.read(bytes);
				if (len == -1)
					break;
				curLen += len;
				uploadedSize += len;
				dos.write(bytes, 0, len);
				onUploadProcessListener.onUploadProcess(curLen);
			} while ((uploadedSize) < partSize);
		} catch (Exception e) {
			conn.disconnect();
			throw new IOException("连接中断。");
		} finally {
			raf.close();
		}
		dos.write(new byte[] { '*', '*', '*', '*', '*' }); // 块结束标志
		dos.write(LINE_END.getBytes());

		// ------------------- 分割线 结束
		byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();// 定义最后数据分隔线
		dos.write(end_data);

		dos.flush();
		/**
		 * 获取响应码 200=成功 当响应成功，获取响应的流
		 */
		sb = new StringBuffer();
		// Any non-200 status becomes an IOException carrying the code.
		int res = conn.getResponseCode();
		if (res != 200) {
			conn.disconnect();
			throw new IOException("error=" + res);
		}
		// The reply is decoded as GBK.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				conn.getInputStream(), "GBK"));
		String ss = null;
		while ((ss = reader.readLine()) != null) {
			sb.append(ss);
		}

		String result = sb.toString().trim();
		System.out.println("result:" + result);
		// Only a trimmed reply equal to "success" or "complete" passes. A failure text longer than
		// 20 characters is replaced by "error:500" before it reaches the listener.
		if (result.contains("error") || result.contains("Exception")
				|| !(result.equals("success") || result.equals("complete"))) {
			conn.disconnect();
			if (result.length() > 20) {
				result = "error:500";// 如果服务器返回的error信息过大，直接返回内部服务器错误
			}
			throw new IOException(result);
		}
		conn.disconnect();
	}

	/** 通过内存映射读取文件并计算md5码 **/
	public static String getMd5ByFile(File file) throws FileNotFoundException {
		String value = null;
		FileInputStream in = new FileInputStream(file);
		try {
			MappedByteBuffer byteBuffer = in.getChannel().map(
					FileChannel.MapMode.READ_ONLY, 0, file.length());
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(byteBuffer);
			value = byte2hex(md5.digest());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return value;
	}

	/** 字节数组转为十六进制字符串 **/
	public static String byte2hex(byte[] b) {
		// 一个byte为8位，可用两个十六进制位标识
		String stmp = "";
		StringBuilder sb = new StringBuilder("");
		for (int n = 0; n < b.length; n++) {
			// Masking turns the signed byte into 0–255, so -1 becomes "ff" and 10 becomes "a",
			// padded to "0a". An MD5 digest yields 32 hex characters.
			stmp = Integer.toHexString(b[n] & 0xFF);
			sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
		}
		return sb.toString().toLowerCase();
	}

	/** 发送上传状态信息 **/
	private void sendMessage(int responseCode, String responseMessage) {
		// Requires a listener set through setOnUploadProcessListener; without one this call throws
		// NullPointerException.
		onUploadProcessListener.onUploadDone(responseCode, responseMessage);
	}

	/** 下面是Seter and Geter 方法 **/
	public void setOnUploadProcessListener(
			OnUploadProcessListener onUploadProcessListener) {
		this.onUploadProcessListener = onUploadProcessListener;
	}

	public interface uploadProcessListener {

	}

	/**
	 * Timeouts are in milliseconds and apply to connections opened by getBreakpoint and uploadData
	 * after they are changed.
	 */
	public int getReadTimeOut() {
		return readTimeOut;
	}

	public void setReadTimeOut(int readTimeOut) {
		this.readTimeOut = readTimeOut;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**********************************************
	 * 文件上传进度回调接口
	 *********************************************/
	public interface OnUploadProcessListener {
		/**
		 * 上传响应
		 * 
		 * @param responseCode
		 * @param message
		 */
		void onUploadDone(int responseCode, String message);

		/**
		 * 上传进度响应
		 * 
		 * @param uploadSize
		 */
		void onUploadProcess(int uploadSize);

		/**
		 * 准备上传
		 * 
		 * @param fileSize
		 */
		void initUpload(int fileSize);
	}
}
