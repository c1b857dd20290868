/*
 * Small HTTP helpers over HttpURLConnection: a form POST that returns the body text, a GET that
 * returns the body text, byte downloads for a given URL or for the constructor's URL, and a
 * request that reads a redirect's Location header without following it. Every method catches its
 * own exceptions, prints them and returns a fallback: null for post and the downloads, and an
 * empty or partly read string for the text readers. Callers must therefore check the result
 * instead of expecting an exception. Each call opens and disconnects its own connection, and only
 * the instance URL is kept between calls.
 */
package com.dorletec.mysql;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HttpToolkit {
    public final static int SERVER_SID_OUT_OF_DATE = 401;
    public final static int SERVER_SUCCESS = 200;
    public final static int SERVER_SUCCESS_NOT_CONTENT = 204;

    /**
     * Read only by the instance DownLoadBytes, and set once by the constructor.
     */
    private String m_strURL = "";
    private String m_strResponse;
    private byte[] buffer = new byte[1024 * 5];
    private static final String TAG = "HttpToolkit";
    /**
     * Applied to both connect and read in post, getUrl and the downloads. getResult sets no
     * timeout and uses the connection defaults.
     */
    private static final int TIMEOUT_MILLISEC = 30000;

    public HttpToolkit(String url) {
        m_strURL = url;
    }

    /**
     * 向指定URL发送POST方法的请求
     *
     * @param url   发送请求的URL
     * @param param 请求参数，请求参数应该是name1=value1&name2=value2的形式。
     * @return 所代表远程资源的响应结果；网络错误或非200时返回null
     */
    public static String post(String url, String param) {
        String result = null;
        HttpURLConnection conn = null;
        BufferedReader bf = null;
        try {
            System.out.println("postparam=" + param);
            System.out.println("url=" + url);
            URL realUrl = new URL(url);
            // 打开和URL之间的连接
            conn = (HttpURLConnection) realUrl
                    .openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLISEC);
            conn.setReadTimeout(TIMEOUT_MILLISEC);

            // Output must be enabled before getOutputStream is called, or the POST body cannot be
            // written.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.connect();
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // writeBytes sends only the low eight bits of each char, so the body arrives intact
            // when param is ASCII, as buildQueryString's encoded values are.
            dos.writeBytes(param);
            dos.flush();
            dos.close();
            // Reading the status code completes the request. Any status other than 200 skips the
            // body and falls through to return null.
            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                StringBuffer sb = new StringBuffer();  //字符串对象
                String line = "";
                String temp = new String();
                //读取服务器端返回的内容
                bf = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                // Each line is re-terminated with \n, so a body "a\nb" comes back as "a\nb\n".
                while ((line = bf.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
                bf.close();
                return sb.toString();
            }
        } catch (Exception e) {
            System.out.println("error=" + e.toString());
            e.printStackTrace();
        } finally {
            try { if (bf != null) bf.close(); } catch (Exception e) { }
            if (conn != null) conn.disconnect();
        }
        return result;
    }

    /**
     * @param params map类型参数
     * @return 返回query_string形式的字符串
     */
    public static String buildQueryString(Map<String, Object> params) throws UnsupportedEncodingException {
        StringBuffer stringBuffer = new StringBuffer();
        // A null or empty map yields an empty string. Keys are appended unchanged. Values pass
        // through String.valueOf, so null becomes "null", and are then URL-encoded as UTF-8; for
        // example {q: "a b"} gives q=a+b. Pairs follow the map's key iteration order.
        if (params != null && !params.isEmpty()) {
            String value, key;
            Set<String> keySet = params.keySet();
            for (Iterator<String> iter = keySet.iterator(); iter.hasNext(); ) {
                key = iter.next();
                value = URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8");
                // An empty buffer marks the first pair, so no leading & is written.
                if (stringBuffer.length() < 1) {
                    stringBuffer.append(key).append("=").append(value);
                } else {
                    stringBuffer.append("&").append(key).append("=").append(value);
                }
            }
        }
        return stringBuffer.toString();
    }

    public static String getResult(String urlAddres) {

        String result = "";
        URL url = null;
        HttpURLConnection connection = null;
        InputStreamReader in = null;
        try {
            url = new URL(urlAddres);
            connection = (HttpURLConnection) url.openConnection();
            in = new InputStreamReader(connection.getInputStream());
            BufferedReader buffer = new BufferedReader(in);
            String inputLine = null;

            // Lines are joined without separators, so "a\nb" reads as "ab". If reading fails
            // midway, the text read so far is returned.
            while (((inputLine = buffer.readLine()) != null)) {
                result += inputLine;
            }
            in.close();
            connection.disconnect();
            System.out.println("result=" + result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if (in != null) in.close(); } catch (Exception e) { }
            if (connection != null) connection.disconnect();
        }
        return result;
    }

    public byte[] DownLoadBytes() {
        byte[] result = null;
        HttpURLConnection conn = null;
        InputStream inStream = null;
        try {
            URL url = new URL(m_strURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLISEC);
            conn.setReadTimeout(TIMEOUT_MILLISEC);
            inStream = conn.getInputStream();
            // 读到流结束，available() 不代表完整长度
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies 4 KB chunks until read returns -1, so the whole body is kept whatever its
            // length.
            byte[] chunk = new byte[4096];
            int n;
            while ((n = inStream.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            result = out.toByteArray();
            conn.disconnect();
            // Clearing conn after disconnecting keeps the finally block from disconnecting it
            // again.
            conn = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if (inStream != null) inStream.close(); } catch (Exception e) { }
            if (conn != null) conn.disconnect();
        }
        return result;
    }

    private static String getUrl(String urlAddres) {
        String result = "";
        URL url = null;
        HttpURLConnection connection = null;
        try {
            url = new URL(urlAddres);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISEC);
            connection.setReadTimeout(TIMEOUT_MILLISEC);
            // With redirects off, a 3xx response stays visible and its Location header can be
            // read. getHeaderField returns null when the header is absent, while an exception
            // leaves the empty string.
            connection.setInstanceFollowRedirects(false);
            connection.connect();
            result = connection.getHeaderField("Location");
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }
        return result;
    }

    /**
     * Same read loop and fallbacks as the instance method, but for a URL passed on each call;
     * returns null on any failure.
     */
    public static byte[] DownLoadBytes(String strUrl) {
        byte[] result = null;
        HttpURLConnection conn = null;
        InputStream inStream = null;
        try {
            URL url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLISEC);
            conn.setReadTimeout(TIMEOUT_MILLISEC);
            inStream = conn.getInputStream();
            // 读到流结束，available() 不代表完整长度
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = inStream.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            result = out.toByteArray();
            conn.disconnect();
            conn = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if (inStream != null) inStream.close(); } catch (Exception e) { }
            if (conn != null) conn.disconnect();
        }
        return result;
    }


}
