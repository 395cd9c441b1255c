/*
 * Stand-in for the PDF renderer: Robolectric has no native library for the hidden
 * android.graphics.pdf.PdfProcessor behind PdfRenderer on SDK 35, so this shadow hands the work on
 * to PDFBox. Pages are measured in points and rendered from the PDF's own content, scaled to the
 * bitmap's width; every pixel of the rendered page is written into the bitmap.
 */
package ar.com.bradatro.nexopossbtprinter.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false, minSdk = 35)
public class ShadowPdfProcessor {

	private PDDocument document;

	/**
	 * LoadParams, which carry the password for an encrypted file, are ignored here.
	 */
	@Implementation
	protected void create(ParcelFileDescriptor pfd, LoadParams params) throws IOException {
		// The descriptor stays owned by the caller, so the stream over it is not closed here.
		this.document = Loader.loadPDF(new FileInputStream(pfd.getFileDescriptor()).readAllBytes());
	}

	@Implementation
	protected int getNumPages() {
		return this.document.getNumberOfPages();
	}

	private PDRectangle box(int index) {
		return this.document.getPage(index).getMediaBox();
	}

	@Implementation
	protected int getPageWidth(int index) {
		return (int) this.box(index).getWidth();
	}

	@Implementation
	protected int getPageHeight(int index) {
		return (int) this.box(index).getHeight();
	}

	@Implementation
	protected void retainPage(int index) {}

	@Implementation
	protected void releasePage(int index) {}

	@Implementation
	protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params,
			boolean renderFormFields) throws IOException {
		// The clip, transform and render params are ignored, and the page is always scaled to the
		// bitmap's width from its top-left corner, unlike PdfRenderer.Page.render.
		float scale = bitmap.getWidth() / this.box(index).getWidth();
		BufferedImage image = new PDFRenderer(this.document).renderImage(index, scale, ImageType.RGB);
		int w = Math.min(image.getWidth(), bitmap.getWidth());
		int h = Math.min(image.getHeight(), bitmap.getHeight());
		bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
	}

	@Implementation
	protected void ensurePdfDestroyed() throws IOException {
		if (this.document != null) this.document.close();
		this.document = null;
	}
}
