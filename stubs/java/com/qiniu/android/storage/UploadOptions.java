/*
 * Stand-in for the Qiniu Android SDK (com.qiniu.android.storage.UploadOptions): the upload's "x:"
 * parameters. The stand-in sends every file as application/octet-stream and does no CRC check,
 * progress reports or cancelling, so the other four arguments are taken and not used.
 */
package com.qiniu.android.storage;

import java.util.Map;

public class UploadOptions {

    final Map<String, String> params;

    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc,
                         Object progressHandler, Object cancellationSignal) {
        // The map is kept as given; Qiniu filters it, turning null into an empty map and dropping
        // keys that lack "x:".
        this.params = params;
    }
}
