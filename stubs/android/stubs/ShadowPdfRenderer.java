// Stand-in for Android's PDF reader (android.graphics.pdf.PdfRenderer), whose SDK 35 code hands
// everything to a native PdfProcessor that Robolectric lacks. Apache PDFBox reads the document
// behind the ParcelFileDescriptor and renders a page into the caller's bitmap, scaled to it.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer realRenderer;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // Read from the start; the stream is not closed, as the descriptor stays the caller's.
        FileInputStream stream = new FileInputStream(input.getFileDescriptor());
        stream.getChannel().position(0);
        document = Loader.loadPDF(stream.readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Android throws IllegalStateException while another page is still open, but this stub
        // lets several pages be open at once.
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer),
                ClassParameter.from(int.class, index));
    }

    /**
     * Closes only the PDFBox document, while Android's PdfRenderer also closes the
     * ParcelFileDescriptor it was given.
     */
    @Implementation
    protected void close() throws IOException {
        if (document != null) document.close();
        document = null;
    }

    @Implementation
    protected void finalize() {}

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer renderer;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer owner, int index) {
            this.renderer = Shadow.extract(owner);
            this.index = index;
        }

        private PDRectangle box() {
            return renderer.document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return Math.round(box().getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(box().getHeight());
        }

        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) throws IOException {
            int width = destination.getWidth();
            int height = destination.getHeight();
            // The transform and renderMode are ignored, and the page is scaled by the
            // destination's width alone, whereas Android applies the given matrix.
            float scale = width / box().getWidth();
            // PDFBox leaves what the page never drew transparent; it is laid over the caller's bitmap.
            BufferedImage image = new PDFRenderer(renderer.document).renderImage(index, scale, ImageType.ARGB);
            int[] pixels = new int[width * height];
            image.getRGB(0, 0, Math.min(width, image.getWidth()), Math.min(height, image.getHeight()), pixels, 0, width);
            Canvas canvas = new Canvas(destination);
            if (clip != null) canvas.clipRect(clip);
            canvas.drawBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), 0f, 0f, null);
        }

        @Implementation
        protected void close() {}

        @Implementation
        protected void finalize() {}
    }
}
