/*
 * Stand-in for the phone's print service, which Robolectric lacks (PrintManager.print returns no
 * job there): a shadow of PrintManager with only print(). It keeps what the print dialog was given
 * (job name, attributes) and returns a PrintJob whose state the print service would set; a run or
 * test ends it with setState(STATE_COMPLETED, STATE_CANCELED or STATE_FAILED) on the kept info.
 */
package com.obveren.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PrintManager.class)
public class ShadowPrintManager {
  /** The jobs given to the print dialog, oldest first. */
  public final List<PrintJobInfo> jobs = new ArrayList<>();
  @RealObject private PrintManager manager;

  /**
   * The documentAdapter is never used, so no onStart, onLayout or onWrite runs here, unlike
   * Android, where the print system calls the adapter through them.
   */
  @Implementation
  protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
    PrintJobInfo job = new PrintJobInfo();
    job.setId(new PrintJobId());
    job.setLabel(printJobName);
    job.setAttributes(attributes);
    job.setState(PrintJobInfo.STATE_QUEUED);
    jobs.add(job);
    // PrintJob reads its state from this info while PrintManager, with no service, has none newer.
    return ReflectionHelpers.callConstructor(PrintJob.class,
        ClassParameter.from(PrintJobInfo.class, job), ClassParameter.from(PrintManager.class, manager));
  }
}
