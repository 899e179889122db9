package im.fir.sdk;

import android.util.Log;

final class ah
{
  static void a(String message, Throwable throwable)
  {
    Log.e("FIR", message, throwable);
  }
}
