/*
 * Static helpers for HTTP(S) calls. httpRequest sends an optional string body over HTTPS and
 * parses the reply as JSON; httpRequest_byte sends or appends raw bytes and returns the raw reply;
 * getInputStream downloads a URL fully into an in-memory stream using readInputStream. The two
 * request methods build an SSLContext from the SSL_ALGORITHM and SSL_PROVIDER constants,
 * initialized with default key and trust managers. Every method reports failure through its return
 * value (null or a short array) instead of throwing.
 */
package com.base.weixin.utils;

import com.alibaba.fastjson.JSONObject;
import com.base.log.Logging;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * 通用http工具封装类
 */
public class HttpRequestUtil {
	
	private static final byte[] OUTPUT_METHOD={80,79,83,84};
	private static final byte[] ERROR_LOG_PREFIX={-27,-68,-126,-27,-72,-72,-28,-65,-95,-26,-127,-81,-27,-90,-126,
			-28,-72,-117,-17,-68,-102};
	
	private static final byte[] CHARSET_NAME={117,116,102,45,56};
	private static final byte[] READ_METHOD={71,69,84};

	private static final byte[] SYSTEM_PROPERTY_VALUE={84,76,83,118,49,46,50};
	private static final byte[] SYSTEM_PROPERTY_NAME={104,116,116,112,115,46,112,114,111,116,111,99,111,108,115};
	private static final byte[] SSL_PROVIDER={83,117,110,74,83,83,69}; 
	private static final byte[] SSL_ALGORITHM={83,83,76};
	
	private static final byte[] LOG_NAME={119,101,105,88,105,110,72,116,116,112,82,101,113,117,101,115,116,85,116,105,108};
	/**
	 * Shared logger used only by httpRequest to record caught exceptions.
	 */
	public static Logging log = Logging.getLogging(new String(LOG_NAME));

	/**
	 * 发起http请求并获取结果
	 * 
	 * @param url 请求地址
	 * @param method 请求方式（GET、POST）
	 * @param body 提交的数据
	 * @return JSONObject
	 */
	public static JSONObject httpRequest(String url, String method, String body) {
		JSONObject jsonObject = null;
		StringBuffer buffer = new StringBuffer();
		HttpsURLConnection conn = null;

		try {
			URL urlob = new URL(url);
			// The cast requires an HTTPS URL; any other scheme throws ClassCastException, which
			// the catch below turns into a null result.
			conn = (HttpsURLConnection) urlob.openConnection();

			// 创建SSLContext对象，并使用默认的信任管理器初始化
			SSLContext sslContext = SSLContext.getInstance(new String(SSL_ALGORITHM), new String(SSL_PROVIDER));
			// Passing null key and trust managers makes the context use the platform defaults.
			sslContext.init(null, null, new java.security.SecureRandom());

			// 从上述SSLContext对象中得到SSLSocketFactory对象
			SSLSocketFactory ssf = sslContext.getSocketFactory();
			// System.setProperty is JVM-wide, so each call changes this setting for every
			// connection in the process, not only this one.
			System.setProperty(new String(SYSTEM_PROPERTY_NAME), new String(SYSTEM_PROPERTY_VALUE));
			conn.setSSLSocketFactory(ssf);

			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestMethod(method);

			// The comparison ignores case, unlike httpRequest_byte, which matches READ_METHOD
			// exactly.
			if (new String(READ_METHOD).equalsIgnoreCase(method)) {
				conn.connect();
			}

			// 当有数据需要提交时
			if (null != body) {
				OutputStream outputStream = conn.getOutputStream();
				outputStream.write(body.getBytes(new String(CHARSET_NAME)));
				outputStream.close();
			}

			// 将返回的输入流转换成字符串
			InputStream inputStream = conn.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream, new String(CHARSET_NAME));
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

			String str = null;
			// readLine strips line breaks, so lines are concatenated before JSON parsing.
			while ((str = bufferedReader.readLine()) != null) {
				buffer.append(str);
			}
			bufferedReader.close();
			inputStreamReader.close();
			// 释放资源
			inputStream.close();
			inputStream = null;
			jsonObject = JSONObject.parseObject(buffer.toString());
		} catch (Exception e) {
			jsonObject= null;
			// The full stack trace is rendered into a string so it can go through the logger with
			// the ERROR_LOG_PREFIX text; the method then returns null.
			StringWriter errors = new StringWriter();
			PrintWriter pw = new PrintWriter(errors);
			e.printStackTrace(pw);
			pw.flush();
			errors.flush();
			log.info(new String(ERROR_LOG_PREFIX)
					+ errors.toString());
		} finally {
			if (conn != null) {
				// Disconnecting in finally runs on both success and failure paths.
				conn.disconnect();
			}
		}
		return jsonObject;
	}
	
	public static byte[] httpRequest_byte(String path, String type, byte[] byteData) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			
			if (new String(READ_METHOD).equals(type) && byteData != null && byteData.length > 0) {
				if (path.indexOf('?') > 0) {
					path += '&';
				} else {
					path += '?';
				}

				path += new String(byteData);
			}
			URL url = new URL(path);
			HttpURLConnection httpurl = (HttpURLConnection) url.openConnection();
			
			// Only HTTPS connections get the custom socket factory; plain HTTP passes through
			// unchanged.
			if (httpurl instanceof HttpsURLConnection) {
				SSLContext sslContext = SSLContext.getInstance(new String(SSL_ALGORITHM), new String(SSL_PROVIDER));
				sslContext.init(null, null, new java.security.SecureRandom());
				// 从上述SSLContext对象中得到SSLSocketFactory对象
				SSLSocketFactory ssf = sslContext.getSocketFactory(); 
				((HttpsURLConnection) httpurl).setSSLSocketFactory(ssf);
			}
			
			boolean doOutput = false;
			// A body is written only for OUTPUT_METHOD with non-empty data; other types send
			// nothing after connecting.
			if (new String(OUTPUT_METHOD).equals(type) && byteData != null && byteData.length > 0) {
				doOutput = true;
			}
			httpurl.setDoOutput(doOutput);
			httpurl.setDoInput(true);
			httpurl.setUseCaches(false);
			httpurl.setRequestMethod(type);

			if (new String(READ_METHOD).equals(type)) {
				httpurl.connect();
			} else {
				if (doOutput) {
					OutputStream os = httpurl.getOutputStream();
					os.write(byteData);
					os.close();
				}
			}

			InputStream is = httpurl.getInputStream();
			byte[] bytes = new byte[2048];
			int len = 0;
			while ((len = is.read(bytes)) != -1) {
				baos.write(bytes, 0, len);
			}
			baos.close();
			is.close();
			is = null;
			httpurl.disconnect();
			
		} catch (ConnectException ce) {
			// 忽略异常，返回已读取的数据
		} catch (Exception e) {
			// 忽略异常，返回已读取的数据
		}
		// On any exception this returns the bytes buffered so far, possibly none, so callers
		// cannot tell a failure from an empty reply.
		return baos.toByteArray();
	}

	/**
	 * 从指定的Url下载文件,并转为InputStream
	 * 
	 * @param urlString
	 *            Url
	 * @return 输入流
	 */
	public static InputStream getInputStream(String urlString) {
		InputStream is = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			// Only a 5000 ms connect timeout is set; there is no read timeout.
			urlConnection.setConnectTimeout(5000);
			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod(new String(READ_METHOD));

			int responseCode = urlConnection.getResponseCode();
			// Any status other than HTTP_OK, a malformed URL, or an IOException leaves is null.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream in = urlConnection.getInputStream();
				// The body is read fully into memory, so the returned stream does not depend on
				// the connection staying open.
				byte[] bytes = readInputStream(in);
				// bytes是下载的文件
				is = new ByteArrayInputStream(bytes);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * 读取流中所有字节到byte数组
	 * 
	 * @param in
	 *            输入流
	 * @return byte 数组
	 */
	public static byte[] readInputStream(InputStream in) {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		try {
			// If a read fails midway, the bytes read before the failure are still returned.
			while ((len = in.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// The caller's stream is always closed here, even after a read error, so callers must
			// not reuse it.
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return outStream.toByteArray();
	}

}
