// Stand-in for Android's PDF writer (android.graphics.pdf.PdfDocument), which Robolectric runs
// without its native code. Each page's Canvas draws on a bitmap of the page's size (1 px per
// point); writeTo hands the finished pages to Apache PDFBox. PdfDocument's own Java code runs as it is.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    @RealObject private PdfDocument realDocument;
    private final List<Bitmap> finished = new ArrayList<>();
    private Bitmap current;

    @Implementation
    protected long nativeCreateDocument() {
        // Returns a fixed nonzero handle where Android returns a native document, so the real
        // code's check that the handle is zero for a closed document still works.
        return 1L;
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        if (ReflectionHelpers.getField(realDocument, "mNativeDocument").equals(0L)) {
            throw new IllegalStateException("document is closed!");
        }
        if (ReflectionHelpers.getField(realDocument, "mCurrentPage") != null) {
            throw new IllegalStateException("Previous page not finished!");
        }
        current = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888);
        current.eraseColor(0xFFFFFFFF);
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        ReflectionHelpers.setField(realDocument, "mCurrentPage", page);
        return page;
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        finished.add(current);
        current = null;
    }

    /**
     * Each page goes into the PDF as one lossless image at 1 px per point, not as the vector
     * content Android's PdfDocument writes, and the chunk buffer is not used.
     */
    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (Bitmap bitmap : finished) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, width, height, pixels, 0, width);
                PDPage page = new PDPage(new PDRectangle(width, height));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(LosslessFactory.createFromImage(pdf, image), 0, 0, width, height);
                }
            }
            pdf.save(out);
        }
    }

    @Implementation
    protected void nativeClose(long document) {
        finished.clear();
    }
}
