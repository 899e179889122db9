/*
 * Stand-in for the Umeng update SDK: the update information handed to UmengUpdateListener. The app
 * reads nothing from it, so it carries nothing.
 */
package com.umeng.update;

public class UpdateResponse {

    UpdateResponse() {
    }
}
