/*
 * Sends POST requests with HttpURLConnection and returns the response body as text or bytes. A
 * static initializer installs a process-wide default SSL socket factory built on SSLTrustManager,
 * plus a hostname verifier that delegates to the previous default. getDataByte uses its map
 * argument for both input and output: it reads request headers from a nested map in it and writes
 * response headers back into it. getDataString decodes that byte result with CharsetUtils.utf.
 */
package com.base.http;

import com.base.utils.CharsetUtils;
import com.base.utils.StreamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.log4j.Logger;

public class HttpManager {

    private final static byte[] DEBUG_END = {41, 98};

    private final static byte[] DEBUG_SIZE_PREFIX =
            {41, 32, 115, 105, 122, 101, 40};

    private final static byte[] DEBUG_TIME_PREFIX =
            {101, 110, 100, 95, 117, 114, 108, 58, 32, 116, 105, 109, 101, 40};

    private final static byte[] RESPONSE_HEADERS_KEY =
            {114, 101, 115, 112, 111, 110, 115, 101, 72, 101, 97, 100, 101,
                    114, 115};

    private final static byte[] HEADERS_KEY =
            {104, 101, 97, 100, 101, 114, 115};

    private final static byte[] DEBUG_URL_PREFIX = {103, 101, 116, 68, 97,
            116, 97, 95, 117, 114, 108, 58};

    private final static byte[] CONTENT_TYPE_HEADER =
            {99, 111, 110, 116, 101, 110, 116, 84, 121, 112, 101};
    private final static byte[] ACCEPT_CHARSET_HEADER =
            {65, 99, 99, 101, 112, 116, 45, 67, 104, 97, 114, 115, 101, 116};

    private final static byte[] HTTP_METHOD_POST = {80, 79, 83, 84};
    private static final byte[] SSL_PROTOCOL     = {83, 83, 76};


    private final static Logger LOG = Logger.getLogger(HttpManager.class);

    static {
        // Runs once when the class loads and changes the defaults for every later
        // HttpsURLConnection in the JVM; if setup fails, the exception is printed and the previous
        // defaults stay.
        try {
            TrustManager[] trustManagers = {new SSLTrustManager()};
            SSLContext     sc            = SSLContext.getInstance(new String(SSL_PROTOCOL));
            sc.init(null, trustManagers, null);
            HttpsURLConnection
                    .setDefaultSSLSocketFactory(sc.getSocketFactory());

            // The current default is captured before it is replaced, so the new verifier delegates
            // to it instead of calling itself.
            final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            HostnameVerifier hv = new HostnameVerifier() {
                @Override
                public boolean verify(String urlHostName,
                                      SSLSession session) {
                    return defaultVerifier.verify(urlHostName, session);
                }

            };

            HttpsURLConnection.setDefaultHostnameVerifier(hv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes postData, encoded with CharsetUtils.utf, as the body and returns the response text
     * via StreamUtils; getInputStream sends the request and throws for error statuses.
     */
    public static String getData(String postUrl, String postData) throws Exception {

        String        result = null;
        URL           myurl  = null;
        HttpURLConnection con = null;

        try {
            myurl = new URL(postUrl);

            con = (HttpURLConnection) myurl.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod(new String(HTTP_METHOD_POST));
            con.setUseCaches(false);
            // Read timeout of 30000 ms; no connect timeout is set, so connecting waits as long as
            // the platform default allows.
            con.setReadTimeout(30000);

            con.setRequestProperty(new String(ACCEPT_CHARSET_HEADER), CharsetUtils.utf);
            con.setRequestProperty(new String(CONTENT_TYPE_HEADER), CharsetUtils.utf);
            con.connect();
            OutputStream os = con.getOutputStream();
            os.write(postData.getBytes(CharsetUtils.utf));
            InputStream in = con.getInputStream();
            result = StreamUtils.InputStreamToString(in);

        } finally {

            try {
                // con is still null if the URL was malformed, so disconnect failures, including
                // that NullPointerException, are swallowed and the original exception propagates.
                con.disconnect();
            } catch (Exception e) {
            }
        }
        return result;
    }


    public static byte[] getDataByte(String postUrl, Map inputHead) throws Exception {

        LOG.debug(new String(DEBUG_URL_PREFIX) + postUrl);
        long start = System.currentTimeMillis();

        byte[] data = null;

        URL            myurl = new URL(postUrl);
        HttpURLConnection con   = (HttpURLConnection) myurl.openConnection();
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setRequestMethod(new String(HTTP_METHOD_POST));
        con.setUseCaches(false);
        con.setReadTimeout(30000);

        con.setRequestProperty(new String(ACCEPT_CHARSET_HEADER), CharsetUtils.utf);
        con.setRequestProperty(new String(CONTENT_TYPE_HEADER), CharsetUtils.utf);

        // Caller headers come from the map stored under HEADERS_KEY. Keys go through toString and
        // values through String.valueOf, so a null value is sent as the text null.
        if (inputHead != null) {
            Map heads =
                    (Map) inputHead.get(new String(HEADERS_KEY));
            if (heads != null) {
                Iterator iter = heads.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next().toString();
                    String val = String.valueOf(heads.get(key));
                    con.setRequestProperty(key, val);
                }
            }
        }
        // No body is written on this path; getInputStream sends the request with the headers set
        // so far.
        InputStream in = con.getInputStream();
        data = StreamUtils.InputStreamToByte(in);

        // The caller's map is changed in place and gains the response headers under
        // RESPONSE_HEADERS_KEY only when at least one header was read.
        if (inputHead != null) {
            Map<String, String> headers = readResponseHeaders(con);
            if (headers != null && headers.size() > 0) {
                inputHead.put(new String(RESPONSE_HEADERS_KEY), headers);
            }
        }

        // Logs the elapsed milliseconds and the byte count, counting a null result as 0.
        LOG.debug(new String(DEBUG_TIME_PREFIX) +
                (System.currentTimeMillis() - start) +
                new String(DEBUG_SIZE_PREFIX) + (data == null ? 0 : data.length) +
                new String(DEBUG_END));

        return data;
    }


    public static byte[] getDataByte(String postUrl) throws Exception {
        return getDataByte(postUrl, null);
    }


    public static String getDataString(String postUrl, Map inputHead) throws Exception {
        byte[] result = getDataByte(postUrl, inputHead);
        return new String(result, CharsetUtils.utf);
    }

    public static String getDataString(String postUrl) throws Exception {
        return getDataString(postUrl, null);
    }


    /**
     * Walks header fields by index until getHeaderField returns null; index 0 is the status line,
     * stored under a null key. LinkedHashMap keeps the server's order, and a repeated field name
     * keeps only its last value.
     */
    private static Map<String, String> readResponseHeaders(HttpURLConnection con)
            throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<String, String>();

        int i = 0;
        while (true) {

            String value = con.getHeaderField(i);
            if (value == null) {
                break;
            }
            map.put(con.getHeaderFieldKey(i), value);
            i++;
        }
        return map;
    }


    public static void main(String[] args) {

    }


}
