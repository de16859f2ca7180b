// Stand-in for Android's print dialog (android.print.PrintManager.print), which has no print
// service behind it under Robolectric. It does the dialog's part: runs the adapter's onLayout and
// onWrite into cacheDir/print/<job name>.pdf, where the document that would print can be seen.
package stubs;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    @RealObject private PrintManager realManager;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        Context context = ReflectionHelpers.getField(realManager, "mContext");
        File dir = new File(context.getCacheDir(), "print");
        dir.mkdirs();
        File output = new File(dir, printJobName.endsWith(".pdf") ? printJobName : printJobName + ".pdf");
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(output,
                        ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
                    adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                            new PrintDocumentAdapter.WriteResultCallback() {});
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, new Bundle());
        adapter.onFinish();
        // Returns null where Android returns a PrintJob, calls onFinish as soon as onLayout
        // returns, and ignores what the adapter reports to the write callback.
        return null;
    }
}
