package im.fir.sdk;

import android.util.Log;

final class d
  implements Runnable
{
  final c_2 c;
  final o a;
  final n b;

  d(c_2 sdk, o sender, n report)
  {
    this.c = sdk;
    this.a = sender;
    this.b = report;
  }

  /**
   * Only a w failure hands the report to the owner's e. After a v or any other failure the report
   * is dropped once it is logged.
   */
  public final void run()
  {
    try
    {
      this.a.a();
    }
    catch (w ex)
    {
      Log.w("FIR", "Could not send error(s) to BugHD, saving to disk to send later");
      this.c.e.a(this.b);
    }
    catch (v ex)
    {
      Log.w("FIR", "Bad response when sending data to BugHD");
    }
    catch (Exception ex)
    {
      ah.a("Problem sending error to BugHD", ex);
    }
  }
}
