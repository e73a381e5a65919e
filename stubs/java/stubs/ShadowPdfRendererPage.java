/*
 * Rendering fills the whole bitmap white, ignoring clip, transform and mode, where PdfRenderer
 * draws page content.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for PdfRenderer.Page (see ShadowPdfRenderer): a page of the MediaBox size that renders
 * as a blank white sheet.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    int width;
    int height;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        destination.eraseColor(Color.WHITE);
    }

    @Implementation
    protected void close() {
    }
}
