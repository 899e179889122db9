/*
 * Stand-in for the Qiniu Android SDK (com.qiniu.android.storage.UploadManager): put posts the file
 * as multipart/form-data (fields token, key when not null, each "x:" parameter, file) with
 * HttpURLConnection on a background thread to the address in the system property
 * "qiniu.upload.url" (default http://127.0.0.1:8765/qiniu/upload, the stand-in server), then hands
 * the key, the outcome and the answer's JSON to the handler on the main thread.
 */
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

public class UploadManager {

    private static final String DEFAULT_UPLOAD_URL = "http://127.0.0.1:8765/qiniu/upload";

    public void put(final File file, final String key, final String token,
                    final UpCompletionHandler completionHandler, final UploadOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseInfo info;
                JSONObject response = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(
                            System.getProperty("qiniu.upload.url", DEFAULT_UPLOAD_URL)).openConnection();
                    String boundary = UUID.randomUUID().toString();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    OutputStream out = connection.getOutputStream();
                    try {
                        writeField(out, boundary, "token", token);
                        if (key != null) {
                            writeField(out, boundary, "key", key);
                        }
                        // Both options and its params must be non-null here, because they are read
                        // without a check, while Qiniu's put accepts null options and falls back
                        // to defaults.
                        for (Map.Entry<String, String> param : options.params.entrySet()) {
                            writeField(out, boundary, param.getKey(), param.getValue());
                        }
                        writeFile(out, boundary, file);
                        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                    int statusCode = connection.getResponseCode();
                    InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    String body = in == null ? "" : readAll(in);
                    connection.disconnect();
                    String error = null;
                    try {
                        response = new JSONObject(body);
                        error = response.optString("error", null);
                    } catch (JSONException e) {
                        error = "bad answer: " + body;
                    }
                    if (statusCode != 200 && error == null) {
                        error = "status " + statusCode;
                    }
                    info = new ResponseInfo(statusCode, error);
                } catch (IOException e) {
                    // Every I/O failure, timeouts and unknown hosts included, gives -1 here,
                    // whereas Qiniu gives distinct negative codes for such cases.
                    info = new ResponseInfo(-1, e.toString());
                }
                final ResponseInfo result = info;
                final JSONObject answer = response;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        completionHandler.complete(key, result, answer);
                    }
                });
            }
        }).start();
    }

    private static void writeField(OutputStream out, String boundary, String name, String value) throws IOException {
        out.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n").getBytes("UTF-8"));
    }

    private static void writeFile(OutputStream out, String boundary, File file) throws IOException {
        out.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        out.write("\r\n".getBytes("UTF-8"));
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
