/*
 * Stand-in for the Qiniu Android SDK (com.qiniu.android.http.ResponseInfo): the outcome of an
 * upload — the HTTP status (-1 when no answer came) and the error, if any.
 */
package com.qiniu.android.http;

public class ResponseInfo {

    private final int mStatusCode;
    private final String mError;

    public ResponseInfo(int statusCode, String error) {
        mStatusCode = statusCode;
        mError = error;
    }

    public boolean isOK() {
        return mStatusCode == 200 && mError == null;
    }
}
