/*
 * Stand-in for the Tencent XG push SDK: the registration result type of
 * XGPushBaseReceiver.onRegisterResult. The stand-in never sends one, and the app reads nothing
 * from it.
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
