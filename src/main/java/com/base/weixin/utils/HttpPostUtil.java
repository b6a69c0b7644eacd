/*
 * Posts text and file parameters to one URL as a multipart-style form body and returns the
 * response text. Callers build up two maps with the addParameter overloads, then call send, which
 * opens the connection, writes every file part, then every text part, then the closing marker, and
 * reads the reply. The boundary field joins the request header written in openConnection to each
 * delimiter the write methods emit, so both must use the same value. Parameters stay in the maps
 * across sends until clearAllParameters; conn and outputStream are replaced on each send.
 */
package com.base.weixin.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

/**
 * 用于上传文件及文本参数的表单提交
 */
public class HttpPostUtil {

	private static final byte[] DEFAULT_BOUNDARY={45,45,45,45,45,45,45,45,104,116,116,112,112,111,115,116,49,50,51};
	private static final byte[] CHARSET_NAME={117,116,102,45,56};
	private static final byte[] REQUEST_METHOD={80,79,83,84};
	private static final byte[] REQUEST_HEADER_NAME={67,111,110,116,101,110,116,45,84,121,112,101};
	private static final byte[] REQUEST_HEADER_VALUE_PREFIX={109,117,108,116,105,112,97,114,116,47,102,111,114,109,45,100,97,116,97,59,32,98,111,117,110,100,97,114,121,61};
	private static final byte[] BOUNDARY_DELIMITER={45,45};
	private static final byte[] SEGMENT_END={13,10};
	private static final byte[] PART_HEADER_PREFIX={67,111,110,116,101,110,116,45,68,105,115,112,111,115,105,116,105,111,110,58,32,102,111,114,109,45,100,97,116,97,59,32,110,97,109,101,61,34};
	private static final byte[] PART_HEADER_SUFFIX={34,13,10};
	private static final byte[] FILE_NAME_SEPARATOR={34,59,32,102,105,108,101,110,97,109,101,61,34};
	private static final byte[] FILE_TYPE_PREFIX={67,111,110,116,101,110,116,45,84,121,112,101,58,32};
	private static final byte[] DEFAULT_FILE_TYPE={97,112,112,108,105,99,97,116,105,111,110,47,111,99,116,101,116,45,115,116,114,101,97,109};
	private static final byte[] URL_ENCODING={85,84,70,45,56};

    URL url;
    HttpURLConnection conn;
    /**
     * Boundary text sent in the content-type header and repeated in every part delimiter; changing
     * it after openConnection would break part parsing on the server.
     */
    String boundary = new String(DEFAULT_BOUNDARY);

    /**
     * Text and file parameters live in separate maps, so one key can appear in both; a repeated
     * key within one map overwrites the earlier value.
     */
    HashMap<String, String> textParams = new HashMap<>();
    HashMap<String, File> fileparams = new HashMap<>();

    DataOutputStream outputStream;

    /**
     * 构造函数
     * @param urlString 上传目标的Url
     */
    public HttpPostUtil(String urlString) throws Exception{
        url = new URL(urlString);
    }

    /**
     * 设置上传目标的Url
     * @param urlString URL
     * @throws Exception 异常
     */
    public void setUrl(String urlString) throws Exception {
        url = new URL(urlString);
    }

    /**
     * 添加文本参数
     * @param key 参数名
     * @param value 参数值
     */
    public void addParameter(String key, String value) {
        textParams.put(key, value);
    }

    /**
     * 添加文件参数
     * @param key 参数名
     * @param file 要上传的文件的File对象
     */
    public void addParameter(String key, File file) {
        fileparams.put(key, file);
    }

    /**
     * 移除所有参数
     */
    public void clearAllParameters() {
        textParams.clear();
        fileparams.clear();
    }

    /**
     * 提交请求
     */
    public String send() throws Exception{
        openConnection();
        conn.connect();
        // The write methods all append to this shared stream, so it must be assigned before any of
        // them run.
        outputStream = new DataOutputStream(conn.getOutputStream());
        // HashMap iteration order is unspecified, so parts within each group come out in no fixed
        // order; file parts always come before text parts.
        writeFileParams();
        writeTextParams();
        writeEnd();
        // Reading the response code finishes the request body and waits for the server's reply.
        int responseCode = conn.getResponseCode();
        if(responseCode == HttpURLConnection.HTTP_OK) {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            conn.disconnect();
            // The whole body is buffered first and decoded once with the CHARSET_NAME charset; any
            // code other than HTTP_OK yields null and the body is not read.
            String result =  new String(baos.toByteArray(),new String(CHARSET_NAME));
            return result;
        }
        return null;
    }

    /**
     * 打开连接并设置请求参数
     */
    private void openConnection() throws Exception {
        conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        // 10*1000 gives a 10000 ms connect timeout; no read timeout is set, so a stalled reply can
        // block send.
        conn.setConnectTimeout(10*1000);
        conn.setRequestMethod(new String(REQUEST_METHOD));
        conn.setRequestProperty(new String(REQUEST_HEADER_NAME),new String(REQUEST_HEADER_VALUE_PREFIX) + boundary);
    }

    /**
     * 写入文本参数
     */
    private void writeTextParams() throws Exception {
        Set<String> keys = textParams.keySet();
        for (String key : keys) {
            String value = textParams.get(key);
            // Each text part is written as a delimiter line, a header line naming the key, a blank
            // line, then the value and a line end.
            outputStream.writeBytes(new String(BOUNDARY_DELIMITER) + boundary + new String(SEGMENT_END));

            // writeBytes keeps only the low byte of each char, so keys are sent as-is and should
            // be ASCII.
            outputStream.writeBytes(new String(PART_HEADER_PREFIX)+ key + new String(PART_HEADER_SUFFIX));
            outputStream.writeBytes(new String(SEGMENT_END));
            // URL-encoding turns the value into ASCII, so writeBytes loses nothing; the server
            // receives the encoded form, not the raw text.
            outputStream.writeBytes(urlEncode(value) + new String(SEGMENT_END));
        }
    }

    /**
     * 写入文件参数
     */
    private void writeFileParams() throws Exception {
        Set<String> keys = fileparams.keySet();
        for (String key : keys) {
            File file = fileparams.get(key);
            outputStream.writeBytes(new String(BOUNDARY_DELIMITER) + boundary + new String(SEGMENT_END));

            // The file name is URL-encoded for the same reason as text values; the key is written
            // unencoded.
            outputStream.writeBytes(new String(PART_HEADER_PREFIX) + key + new String(FILE_NAME_SEPARATOR)
                    + urlEncode(file.getName()) + new String(PART_HEADER_SUFFIX));

            outputStream.writeBytes(new String(FILE_TYPE_PREFIX) + getContentType(file) + new String(SEGMENT_END)
            );
            outputStream.writeBytes(new String(SEGMENT_END));
            // The entire file is loaded into memory before writing, so very large files need heap
            // to match.
            outputStream.write(readFileBytes(file));
            outputStream.writeBytes(new String(SEGMENT_END));
        }
    }

    /**
     * 获取文件的上传类型
     */
    private String getContentType(File file) throws Exception {
        // Returns the constant DEFAULT_FILE_TYPE for every file; the argument is not examined.
        return new String(DEFAULT_FILE_TYPE);
    }

    /**
     * 读取文件到byte数组
     * @param file 指定的文件
     * @return 存储文件所有byte的byte数组
     */
    private byte[] readFileBytes(File file) throws Exception {
        FileInputStream fis = new FileInputStream(file);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // Reads in 1024-byte chunks until end of stream; an empty file yields an empty array and
        // an empty part body.
        while((len = fis.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        fis.close();
        return baos.toByteArray();
    }

    /**
     * 写入请求结束标记
     */
    private void writeEnd() throws Exception {
        // The closing delimiter is the normal delimiter with BOUNDARY_DELIMITER added after the
        // boundary as well, followed by two line ends.
        outputStream.writeBytes(new String(BOUNDARY_DELIMITER) + boundary
                + new String(BOUNDARY_DELIMITER) + new String(SEGMENT_END));
        outputStream.writeBytes(new String(SEGMENT_END));
    }

    private String urlEncode(String value) throws Exception {
        // Encodes with the URL_ENCODING charset; URLEncoder also turns spaces into plus signs.
        return URLEncoder.encode(value,new String(URL_ENCODING));
    }


    private static final byte[] TEST_URL={104,116,116,112,58,47,47,49,57,50,46,49,54,56,46,49,46,50,53,52,58,50,54,50,55,47,85,112,108,111,97,100,46,97,115,112,120};
    private static final byte[] TEST_TEXT_KEY_1={116,120,116,85,115,101};
    private static final byte[] TEST_TEXT_VALUE_1={112,104,111,116,111};
    private static final byte[] TEST_TEXT_KEY_2={116,120,116,83,101,115,115,105,111,110,73,100};
    private static final byte[] TEST_TEXT_VALUE_2={97,52,53,53,48,101,99,54};
    private static final byte[] TEST_FILE_KEY={70,105,108,101,85,112,108,111,97,100,49};
    private static final byte[] TEST_FILE_PATH={47,109,110,116,47,115,100,99,97,114,100,47,57,105,111,46,106,112,103};

    /**
     * Builds a poster from the TEST_ constants with two text parameters and one file, sends once,
     * and discards the result.
     */
    public static void test(String[] args) throws Exception{

        HttpPostUtil poster = new HttpPostUtil(new String(TEST_URL));

        poster.addParameter(new String(TEST_TEXT_KEY_1), new String(TEST_TEXT_VALUE_1));
        poster.addParameter(new String(TEST_TEXT_KEY_2), new String(TEST_TEXT_VALUE_2));
        poster.addParameter(new String(TEST_FILE_KEY), new File(new String(TEST_FILE_PATH)));
        poster.send();
    }
}
