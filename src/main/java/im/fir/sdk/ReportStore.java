/*
 * Disk queue for error reports. save writes one JSON file per report into fir_reports under the
 * files dir. sendSaved, queued when CrashReporter starts, posts each file's text and deletes it.
 * Both run on TaskQueue's single thread (save is called from SendReportTask), so they never
 * overlap.
 */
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
final class ReportStore
{
  private final Settings settings;
  private final File dir;

  ReportStore(Settings settings, Context context)
  {
    this.settings = settings;
    this.dir = new File(context.getFilesDir(), "fir_reports");
  }

  /**
   * Queues the sending of every kept report. A sent report (or one the server refused) is deleted;
   * when the server can't be reached the rest stay for the next start.
   */
  final void sendSaved()
  {
    TaskQueue.execute(new Runnable()
    {
      public void run()
      {
        File[] files = ReportStore.this.dir.listFiles();
        // listFiles gives null when the directory does not exist yet, as when nothing was ever
        // saved.
        if (files == null) {
          return;
        }
        for (File file : files)
        {
          try
          {
            ErrorReportRequest.post(ReportStore.this.settings, ApiRequest.readText(new FileInputStream(file)));
            file.delete();
          }
          catch (NetworkException ex)
          {
            Log.w("FIR", "Could not send saved error(s) to BugHD, keeping them for the next start");
            // Ends the whole loop, not just this file, so every remaining file is kept untouched
            // for the next start.
            return;
          }
          catch (BadResponseException ex)
          {
            Log.w("FIR", "Bad response when sending data to BugHD");
            // Deleted so that a report the server refuses is not retried at every start.
            file.delete();
          }
          catch (Exception ex)
          {
            // Any other failure, such as an unreadable file, keeps the file and moves on to the
            // next one.
            SdkLog.error("Problem sending saved error to BugHD", ex);
          }
        }
      }
    });
  }

  /**
   * Saves the report to a file of its own.
   */
  final void save(ErrorReport report)
  {
    try
    {
      this.dir.mkdirs();
      // createTempFile picks a unique name, so reports saved one after another never overwrite
      // each other; mkdirs runs first because the directory may not exist yet.
      File file = File.createTempFile("report", ".json", this.dir);
      FileOutputStream out = new FileOutputStream(file);
      out.write(report.toJson().toString().getBytes("UTF-8"));
      out.close();
    }
    catch (Exception ex)
    {
      SdkLog.error("Problem saving error to disk", ex);
    }
  }
}
