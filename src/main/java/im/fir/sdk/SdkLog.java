/*
 * Logs an error with its throwable under the tag "FIR", the same tag the SDK's warnings use.
 */
package im.fir.sdk;

import android.util.Log;

final class SdkLog
{
  static void error(String message, Throwable throwable)
  {
    Log.e("FIR", message, throwable);
  }
}
