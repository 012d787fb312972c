package com.teltavio.jarvis.home.common.util.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * One HTTP GET. A malformed or null URL throws MalformedURLException; no answer or an HTTP error
 * status throws an IOException.
 */
public class HttpGetClient {

    private URL url;
    private int timeoutMillis;

    public HttpGetClient(String url, int timeoutMillis) throws MalformedURLException {
        this.url = new URL(url);
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Returns the body of the answer as UTF-8 text.
     */
    public String getContent() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        try {
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
