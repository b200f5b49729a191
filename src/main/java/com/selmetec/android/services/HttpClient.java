/*
 * Sends HTTP requests over HttpURLConnection. get, post, put and upload all end in send, which
 * applies the shared timeout and headers, writes any body, and reads back the status and the body
 * text. Headers set once stay for every later request on the same client. URLHttpParams builds a
 * query string, and JSONHttpParams holds JSON text as UTF-8 bytes.
 */
package com.selmetec.android.services;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Small HTTP client over HttpURLConnection. Each call returns the answer (error answers too), or
 * null when no answer could be had.
 */
public class HttpClient {

    /**
     * In seconds, and used for both the connect and the read timeout; 20 becomes 20000 ms.
     */
    private int timeout = 20;
    /**
     * Keeps insertion order; setting the same name again replaces its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public void setTimeout(int seconds) {
        timeout = seconds;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public HttpResponse get(String url) {
        return send("GET", url, null, null);
    }

    public HttpResponse get(String url, URLHttpParams params) {
        String query = params.toString();
        // An empty query leaves the URL as it is; "/places?k=1" plus "b=2" gives
        // "/places?k=1&b=2".
        if (!query.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        return send("GET", url, null, null);
    }

    public HttpResponse post(String url, JSONHttpParams params) {
        // JSON bodies are sent as UTF-8 with this content type.
        return send("POST", url, "application/json; charset=utf-8", params.body);
    }

    public HttpResponse put(String url, JSONHttpParams params) {
        return send("PUT", url, "application/json; charset=utf-8", params.body);
    }

    /**
     * Sends the file as the one part of a multipart/form-data POST.
     */
    public HttpResponse upload(String url, String mime, String fieldName, File file) {
        // A random UUID with its dashes removed, after four dashes, keeps the boundary from
        // appearing in the file bytes.
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The one part's header; the field name and file name are inserted as given.
            body.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: " + mime + "\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            try {
                copy(in, body);
            } finally {
                in.close();
            }
            // The closing delimiter ends with "--" after the boundary.
            body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            return send("POST", url, "multipart/form-data; boundary=" + boundary, body.toByteArray());
        } catch (IOException e) {
            // A file that cannot be read gives null, the same as a network failure.
            return null;
        }
    }

    private HttpResponse send(String method, String url, String contentType, byte[] body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(timeout * 1000);
            c.setReadTimeout(timeout * 1000);
            c.setRequestProperty("Accept", "application/json");
            // Custom headers come after Accept, so one named "Accept" replaces it.
            for (Map.Entry<String, String> h : headers.entrySet()) {
                c.setRequestProperty(h.getKey(), h.getValue());
            }
            if (body != null) {
                c.setDoOutput(true);
                // The content type is set only when there is a body to send.
                c.setRequestProperty("Content-Type", contentType);
                OutputStream out = c.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = c.getResponseCode();
            // HttpURLConnection throws on getInputStream for statuses of 400 or more, so the error
            // stream is read instead. That stream can be null, which is why it is checked.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                copy(in, data);
                in.close();
            }
            // The body is decoded as UTF-8 whatever charset the server sent, and is an empty
            // string when there was no stream.
            return new HttpResponse(status, data.toString("UTF-8"));
        } catch (IOException e) {
            return null;
        } finally {
            if (c != null) {
                // The connection is released on success and on failure alike.
                c.disconnect();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which stops the loop; with a non-empty buffer
        // it never returns 0.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    public static class URLHttpParams {
        private final StringBuilder query = new StringBuilder();

        public void add(String name, String value) {
            try {
                // Pairs are separated by "&", with none before the first.
                if (query.length() > 0) {
                    query.append('&');
                }
                // Form encoding turns spaces into "+" and escapes "&" and "=" inside names and
                // values.
                query.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String toString() {
            return query.toString();
        }
    }

    public static class JSONHttpParams {
        private final byte[] body;

        public JSONHttpParams(String json) {
            try {
                // Null JSON becomes an empty body, which send still writes because the array is
                // not null.
                body = (json == null ? "" : json).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static class HttpResponse {
        private final int status;
        private final String body;

        HttpResponse(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public int getStatus() {
            return status;
        }

        public String getBodyAsString() {
            return body;
        }
    }
}
