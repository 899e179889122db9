package im.fir.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Keeps the reports that could not be sent as files in the app's files dir, and sends them again
 * on the next start.
 */
final class p
{
  private final k c;
  private final File d;

  p(k settings, Context context)
  {
    this.c = settings;
    this.d = new File(context.getFilesDir(), "fir_reports");
  }

  /**
   * Queues the sending of every kept report. A sent report (or one the server refused) is deleted;
   * when the server can't be reached the rest stay for the next start.
   */
  final void a()
  {
    b.a(new Runnable()
    {
      public void run()
      {
        File[] files = p.this.d.listFiles();
        if (files == null) {
          return;
        }
        for (File file : files)
        {
          try
          {
            o.a(p.this.c, ak.a(new FileInputStream(file)));
            file.delete();
          }
          catch (w ex)
          {
            Log.w("FIR", "Could not send saved error(s) to BugHD, keeping them for the next start");
            return;
          }
          catch (v ex)
          {
            Log.w("FIR", "Bad response when sending data to BugHD");
            file.delete();
          }
          catch (Exception ex)
          {
            ah.a("Problem sending saved error to BugHD", ex);
          }
        }
      }
    });
  }

  /**
   * Saves the report to a file of its own.
   */
  final void a(n report)
  {
    try
    {
      this.d.mkdirs();
      File file = File.createTempFile("report", ".json", this.d);
      FileOutputStream out = new FileOutputStream(file);
      out.write(report.b().toString().getBytes("UTF-8"));
      out.close();
    }
    catch (Exception ex)
    {
      ah.a("Problem saving error to disk", ex);
    }
  }
}
