/*
 * Runs one HTTP request on a new thread and reports the outcome through an AsyncHttpEvents
 * callback. send starts the thread, and sendHttpMessage opens the connection, writes the optional
 * UTF-8 body and checks the status. A 200 reply has its whole body read and decoded before
 * onHttpComplete receives it. Any other status, or an IOException, goes to onHttpError instead. At
 * most one callback fires per send, and it runs on the worker thread, not on the caller's.
 */
package com.yy.pm.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 在后台线程中发送一次HTTP请求，结果通过 AsyncHttpEvents 回调
 */
public class AsyncHttpURLConnection {
    private final String method;
    private final String url;
    private final String message;
    private final AsyncHttpEvents events;

    /**
     * Both methods are invoked on the request thread, so receivers run off the thread that called
     * send.
     */
    public interface AsyncHttpEvents {
        void onHttpError(String errorMessage);

        void onHttpComplete(String response);
    }

    public AsyncHttpURLConnection(String method, String url, String message, AsyncHttpEvents events) {
        this.method = method;
        this.url = url;
        this.message = message;
        this.events = events;
    }

    /**
     * Returns at once; each call starts a fresh thread and sends the request again.
     */
    public void send() {
        new Thread(this::sendHttpMessage).start();
    }

    private void sendHttpMessage() {
        String response;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // A null message sends no body; setDoOutput is enabled only when there is one, since
            // getOutputStream needs it.
            if (message != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(message.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request if it has not gone out yet and blocks until the
            // status arrives; any status other than 200, even 201 or 204, counts as an error.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                events.onHttpError("Non-200 response to " + method + " " + url + ": " + status);
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    body.write(buf, 0, len);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                response = new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
            connection.disconnect();
        } catch (IOException e) {
            events.onHttpError("HTTP " + method + " " + url + " failed: " + e.getMessage());
            return;
        }
        // Reached only after a 200 body was read; response is always assigned here because every
        // other path returns first.
        events.onHttpComplete(response);
    }
}
