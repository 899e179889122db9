/*
 * Stand-in for the Umeng update SDK: the status codes UmengUpdateAgent hands to its listener
 * (the app tests the value 0 for "an update is available").
 */
package com.umeng.update;

public class UpdateStatus {

    public static final int Yes = 0;
    public static final int No = 1;
}
