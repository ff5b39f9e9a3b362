/*
 * Sends one HTTP request per call and reads the whole body back as a UTF-8 string. The three
 * public methods differ only in method and body. request sets timeouts and JSON headers, writes
 * the body when there is one, checks the status and always disconnects.
 */
package hsl.p2pipcam.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * JSON requests to the app's server over HttpURLConnection. Each returns the response body; a
 * failed connection or an error status throws IOException. Called on pool threads only.
 */
public class HttpClient {
    private static final String CONTENT_TYPE = "application/json; charset=UTF-8";
    /**
     * Milliseconds: 10 s to connect and 15 s between reads of the response.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;

    public static String postFullUrl(String url, String json) throws IOException {
        return request("POST", url, json);
    }

    /**
     * An HTTP DELETE that carries a JSON body.
     */
    public static String deleteFullUrl(String url, String json) throws IOException {
        return request("DELETE", url, json);
    }

    public static String getJsonFullUrl(String url) throws IOException {
        return request("GET", url, null);
    }

    private static String request(String method, String url, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("Content-Type", CONTENT_TYPE);
            conn.setRequestProperty("Accept", "application/json");
            // GET passes null and so sends no body.
            if (json != null) {
                byte[] body = json.getBytes("UTF-8");
                conn.setDoOutput(true);
                // Declares the exact byte length, so the body is streamed with a Content-Length
                // header instead of being buffered by the connection.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            // Any status outside 200..299 throws before the body is read, with a message that
            // carries the status, method and URL.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + method + " " + url);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                // Reads to the end of the stream in 4 KB chunks; an empty response yields an empty
                // string.
                while ((n = in.read(b)) != -1) {
                    buf.write(b, 0, n);
                }
                return new String(buf.toByteArray(), "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
