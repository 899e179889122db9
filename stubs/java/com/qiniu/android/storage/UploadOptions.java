/*
 * Stand-in for the Qiniu Android SDK (com.qiniu.android.storage.UploadOptions): the upload's
 * "x:" parameters and the file's MIME type. The stand-in does no CRC check, progress reports or
 * cancelling, so those three arguments are taken and not used.
 */
package com.qiniu.android.storage;

import java.util.HashMap;
import java.util.Map;

public class UploadOptions {

    final Map<String, String> params;
    final String mimeType;

    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc,
                         Object progressHandler, Object cancellationSignal) {
        this.params = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey().startsWith("x:") && entry.getValue() != null) {
                    this.params.put(entry.getKey(), entry.getValue());
                }
            }
        }
        this.mimeType = mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType;
    }
}
