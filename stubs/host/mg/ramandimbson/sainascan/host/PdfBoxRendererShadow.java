// Host stand-in: a part of Android that Robolectric lacks, registered in robolectric.properties.
package mg.ramandimbson.sainascan.host;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** PdfRenderer on Apache PDFBox: the framework one needs PDFium (native) and fails on the JVM. */
@Implements(PdfRenderer.class)
public class PdfBoxRendererShadow {
  @RealObject PdfRenderer real;
  PDDocument doc;
  private ParcelFileDescriptor input;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    this.input = input;
    // Not closed here: the renderer owns the descriptor and closes it in close(), like the real one.
    byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
    doc = Loader.loadPDF(bytes); // throws IOException on a broken file, like the real constructor
  }

  @Implementation
  protected int getPageCount() { return doc.getNumberOfPages(); }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    // Opening another page while one is still open works here, whereas Android throws
    // IllegalStateException.
    if (index < 0 || index >= doc.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
  }

  @Implementation
  protected void close() {
    // Closing twice, or with a page still open, passes here, whereas Android throws
    // IllegalStateException.
    try { doc.close(); input.close(); } catch (IOException ignored) { }
  }
}
