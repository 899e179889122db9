/*
 * Stand-in for the Umeng update SDK (com.umeng.update.UmengUpdateAgent): update(Context) asks the
 * stand-in server's version service for the app's newest version (GET <fir.api.url>version?app_id=
 * <package>, the setting and default that the app's crash reporter reads), off the main thread, and
 * tells the listener on the main thread: 0 with an UpdateResponse when the served version_code is
 * above the installed versionCode, 1 when it is not, 3 when the server can't be reached or answers
 * an error. It never shows a dialog itself, so the auto popup switch is only logged.
 */
package com.umeng.update;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class UmengUpdateAgent {

    private static final String TAG = "UmengUpdateAgent";
    private static final String DEFAULT_API_URL = "http://127.0.0.1:8765/fir/";
    private static final int STATUS_YES = 0;
    private static final int STATUS_NO = 1;
    /**
     * Status 2, which Umeng answers when Wi-Fi is off, never comes from here; every failed check
     * gives 3, Umeng's timeout status.
     */
    private static final int STATUS_FAIL = 3;

    private static UmengUpdateListener sUpdateListener;

    public static void setUpdateAutoPopup(boolean autoPopup) {
        Log.i(TAG, "setUpdateAutoPopup: " + autoPopup);
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sUpdateListener = listener;
    }

    public static void update(final Context context) {
        final UmengUpdateListener listener = sUpdateListener;
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return check(context);
            }

            @Override
            protected void onPostExecute(Integer status) {
                Log.i(TAG, "update: status " + status);
                if (listener != null) {
                    listener.onUpdateReturned(status, status == STATUS_YES ? new UpdateResponse() : null);
                }
            }
        }.execute();
    }

    private static int check(Context context) {
        HttpURLConnection connection = null;
        try {
            String appId = context.getPackageName();
            int installed = context.getPackageManager().getPackageInfo(appId, 0).versionCode;
            connection = (HttpURLConnection) new URL(System.getProperty("fir.api.url", DEFAULT_API_URL)
                    + "version?app_id=" + URLEncoder.encode(appId, "UTF-8")).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "version service answered " + connection.getResponseCode());
                return STATUS_FAIL;
            }
            String body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            return new JSONObject(body).getInt("version_code") > installed ? STATUS_YES : STATUS_NO;
        } catch (Exception e) {
            Log.w(TAG, "update check failed", e);
            return STATUS_FAIL;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
