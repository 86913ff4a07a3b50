// Host stand-in: a part of Android that Robolectric lacks, registered in robolectric.properties.
package mg.ramandimbson.sainascan.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class PdfBoxPageShadow {
  private PdfBoxRendererShadow owner;
  private int index, width, height;

  @Implementation
  protected void __constructor__(PdfRenderer renderer, int index) {
    owner = Shadow.extract(renderer);
    this.index = index;
    PDRectangle box = owner.doc.getPage(index).getCropBox();
    int rot = owner.doc.getPage(index).getRotation();
    boolean swap = rot == 90 || rot == 270;
    width = Math.round(swap ? box.getHeight() : box.getWidth());   // points, like PdfRenderer
    height = Math.round(swap ? box.getWidth() : box.getHeight());
  }

  @Implementation protected int getIndex() { return index; }
  @Implementation protected int getWidth() { return width; }
  @Implementation protected int getHeight() { return height; }

  /** Null transform: page stretched over the bitmap, as in the framework. Drawn over existing pixels. */
  @Implementation
  protected void render(Bitmap dest, Rect destClip, Matrix transform, int renderMode) {
    // renderMode is ignored and the bitmap's config is not checked, whereas Android's Page.render
    // throws IllegalArgumentException for a mode other than display or print, or for a bitmap that
    // is not ARGB_8888.
    int w = dest.getWidth(), h = dest.getHeight();
    int[] px = new int[w * h];
    dest.getPixels(px, 0, w, 0, 0, w, h);
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    img.setRGB(0, 0, w, h, px, 0, w);
    // PDFBox clears its target with the Graphics background first: draw on a transparent layer.
    BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = layer.createGraphics();
    g.setBackground(new java.awt.Color(0, true));
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    if (destClip != null) g.clipRect(destClip.left, destClip.top, destClip.width(), destClip.height());
    try {
      if (transform == null) {
        new PDFRenderer(owner.doc).renderPageToGraphics(index, g, w / (float) width, h / (float) height);
      } else {
        float[] m = new float[9];
        transform.getValues(m);
        g.transform(new AffineTransform(m[0], m[3], m[1], m[4], m[2], m[5]));
        new PDFRenderer(owner.doc).renderPageToGraphics(index, g, 1f, 1f);
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    } finally {
      g.dispose();
    }
    Graphics2D over = img.createGraphics();
    over.drawImage(layer, 0, 0, null);
    over.dispose();
    img.getRGB(0, 0, w, h, px, 0, w);
    dest.setPixels(px, 0, w, 0, 0, w, h);
  }

  /**
   * Does nothing, so the page stays usable after close, whereas on Android later calls on a closed
   * page throw IllegalStateException.
   */
  @Implementation protected void close() { }
}
