/*
 * Acts as an Android print service that prints PDF jobs as raster images on saved Bluetooth
 * receipt printers. Discovery publishes each saved printer under a local id formed from its
 * address with colons turned into underscores. A queued job is matched back to a saved printer
 * through that same id. Each job copies the PDF to a cache file, renders every page to a bitmap,
 * trims blank rows from the bottom, and encodes the pages as ESC/POS bit-image strips. The bytes
 * are then sent over Bluetooth with up to three connection attempts. A foreground notification is
 * held from queueing until the job completes or fails, and the heavy work runs on a separate
 * thread while job state changes are posted back to the main looper.
 */
package ar.com.bradatro.nexopossbtprinter.print;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import ar.com.bradatro.nexopossbtprinter.data.Printer;
import ar.com.bradatro.nexopossbtprinter.data.PrinterRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrintBluetoothServiceImpl extends PrintService {

	private static final String TAG = "BTPrintService";
	private static final String CHANNEL_ID = "bt_print_channel";
	private static final int NOTIFICATION_ID = 1001;
	/**
	 * Created in onCreate; the worker thread uses it to return to the main thread before touching
	 * the PrintJob.
	 */
	private Handler mainHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "PrintService onCreate");
		this.mainHandler = new Handler(Looper.getMainLooper());
		this.createNotificationChannel();
	}

	private void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
					"Impresion Bluetooth", NotificationManager.IMPORTANCE_LOW);
			NotificationManager nm = this.getSystemService(NotificationManager.class);
			if (nm != null) nm.createNotificationChannel(ch);
		}
	}

	private Notification createNotification(String name) {
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentTitle("Imprimiendo...")
				.setContentText("Enviando a " + name)
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setOngoing(true)
				.build();
	}

	/**
	 * Runs the service in the foreground during the Bluetooth transfer; from Android 10 the
	 * connected-device type is declared. Failures are only logged, so printing continues even
	 * without the foreground state.
	 */
	private void startFG(String name) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				this.startForeground(NOTIFICATION_ID, this.createNotification(name),
						ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
			} else {
				this.startForeground(NOTIFICATION_ID, this.createNotification(name));
			}
			Log.d(TAG, "Started foreground");
		} catch (Exception e) {
			Log.e(TAG, "FG error", e);
		}
	}

	private void stopFG() {
		try {
			this.stopForeground(STOP_FOREGROUND_REMOVE);
			Log.d(TAG, "Stopped foreground");
		} catch (Exception e) {
			Log.e(TAG, "Stop FG error", e);
		}
	}

	@Override
	public PrinterDiscoverySession onCreatePrinterDiscoverySession() {
		Log.d(TAG, "onCreatePrinterDiscoverySession called");
		return new DiscoverySession();
	}

	@Override
	public void onRequestCancelPrintJob(PrintJob job) {
		Log.d(TAG, "onRequestCancelPrintJob");
		try {
			job.cancel();
		} catch (Exception e) {
			Log.e(TAG, "Cancel error", e);
		}
	}

	@Override
	public void onPrintJobQueued(PrintJob job) {
		Log.d(TAG, "onPrintJobQueued: " + job.getId());

		String name = "printer";
		try {
			// The printer's local id is used only as the notification label; if it cannot be read,
			// the label stays "printer".
			PrinterId pid = job.getInfo().getPrinterId();
			if (pid != null) {
				name = pid.getLocalId();
			}
		} catch (Exception e) {
			// ignore
		}

		this.startFG(name);
		Log.d(TAG, "Job is queued, processing...");
		// Every exit path of processJob calls stopFG, either directly or from the posted
		// completion.
		this.processJob(job);
	}

	private void processJob(final PrintJob job) {
		Log.d(TAG, "processJob started");

		try {
			Log.d(TAG, "Calling job.start()");
			// If start() returns false, the job cannot be run, so the method only drops the
			// foreground state.
			boolean started = job.start();
			Log.d(TAG, "job.start() = " + started);

			if (!started) {
				this.stopFG();
				return;
			}

			// Get printer
			PrinterId pid = job.getInfo().getPrinterId();
			String lid = pid != null ? pid.getLocalId() : "";
			Log.d(TAG, "LocalId: " + lid);

			List<Printer> ps = PrinterRepository.Companion.getInstance(this.getApplicationContext()).getAll();
			Printer target = null;
			for (Printer p : ps) {
				// Uses the same id scheme as discovery, so a job reaches the printer published for
				// that saved address; if none matches, the job fails.
				String id = "" + p.getAddress().replace(":", "_");
				if (id.equals(lid)) {
					target = p;
					break;
				}
			}

			if (target == null) {
				Log.e(TAG, "Printer not found for ID: " + lid);
				job.fail("Impresora no encontrada");
				this.stopFG();
				return;
			}

			Log.d(TAG, "Found printer: " + target.getName());

			// Get document
			PrintDocument doc = job.getDocument();
			if (doc == null) {
				job.fail("No doc");
				this.stopFG();
				return;
			}

			ParcelFileDescriptor pfd = doc.getData();
			if (pfd == null) {
				job.fail("No data");
				this.stopFG();
				return;
			}

			Log.d(TAG, "Got doc data");

			// Do work in background
			final Printer fp = target;

			// Copying, rendering, encoding and Bluetooth I/O block, so they run off the main
			// thread.
			new Thread(() -> {
				boolean ok = doWork(fp, pfd);

				// complete, fail and stopFG run on the main looper, where PrintJob is meant to be
				// used.
				this.mainHandler.post(() -> {
					if (ok) {
						job.complete();
						Log.d(TAG, "Complete");
					} else {
						job.fail("Failed");
						Log.e(TAG, "Failed");
					}
					stopFG();
				});
			}).start();

		} catch (Exception e) {
			Log.e(TAG, "processJob error", e);
			try {
				job.fail(e.getMessage());
			} catch (Exception x) {
				// ignore
			}
			this.stopFG();
		}
	}

	private boolean doWork(Printer p, ParcelFileDescriptor pfd) {
		try {
			// Copy to temp
			Log.d(TAG, "Copying PDF to temp file...");
			// PdfRenderer needs a seekable file descriptor, so the incoming data is copied to a
			// regular file in the cache directory first.
			File tmp = File.createTempFile("print_", ".pdf", this.getCacheDir());

			try (FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
					FileOutputStream out = new FileOutputStream(tmp)) {

				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			}

			Log.d(TAG, "PDF copied, size: " + tmp.length());

			// Render
			Log.d(TAG, "Rendering...");
			List<Bitmap> imgs = this.render(tmp);

			// The file is no longer needed once render has returned, because render catches its
			// own errors and all pages are already bitmaps.
			boolean del = tmp.delete();
			Log.d(TAG, "Temp file deleted: " + del);

			// An empty list means render failed on the first page or the document had no pages;
			// either way the job fails.
			if (imgs.isEmpty()) {
				Log.e(TAG, "No pages rendered");
				return false;
			}

			// Print
			Log.d(TAG, "Converting to ESC/POS...");
			byte[] data = this.toEscPos(imgs);
			Log.d(TAG, "Sending " + data.length + " bytes");

			boolean ok = this.send(p, data);

			// Cleanup
			for (Bitmap b : imgs) {
				b.recycle();
			}

			return ok;

		} catch (Exception e) {
			Log.e(TAG, "doWork error", e);
			return false;
		}
	}

	private List<Bitmap> render(File f) {
		List<Bitmap> list = new ArrayList<>();

		// If any page throws, the pages rendered so far are kept and the rest are skipped; the
		// caller still prints that partial list.
		try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
				PdfRenderer pr = new PdfRenderer(pfd)) {

			Log.d(TAG, "PDF has " + pr.getPageCount() + " pages");

			for (int i = 0; i < pr.getPageCount(); i++) {

				PdfRenderer.Page pg = pr.openPage(i);

				// Get original PDF dimensions
				int pdfWidthPoints = pg.getWidth(); // PDF points (72 DPI base)
				int pdfHeightPoints = pg.getHeight();

				// Convert to mm
				float widthMm = (pdfWidthPoints / 72f) * 25.4f;
				float heightMm = (pdfHeightPoints / 72f) * 25.4f;

				Log.d(TAG, "PDF: " + pdfWidthPoints + "" + pdfHeightPoints +
						"" + String.format("", widthMm) + "" +
						String.format("", heightMm) + "");

				// Render at the page's native size in points
				final int targetWidth = pdfWidthPoints;
				final int targetHeight = pdfHeightPoints;

				Log.d(TAG, "Render: " + targetWidth + "" + targetHeight + "");

				// Create bitmap with target size
				Bitmap bm = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(bm);
				// Fills the bitmap white so unpainted areas are not transparent; transparent
				// pixels read as RGB 0 and would count as black content in the trim and threshold
				// steps.
				c.drawColor(Color.WHITE);

				// Render PDF at target size
				pg.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
				pg.close();

				// Trim bottom whitespace
				Bitmap trimmed = this.trimWhitespace(bm);
				// trimWhitespace returns the same object when it does not trim, so the original is
				// recycled only when a new cropped bitmap replaced it.
				if (trimmed != bm) {
					bm.recycle();
					bm = trimmed;
				}

				list.add(bm);
			}

			Log.d(TAG, "Rendered " + list.size() + " pages");

		} catch (Exception e) {
			Log.e(TAG, "render error", e);
		}

		return list;
	}

	/**
	 * Trim bottom whitespace from bitmap
	 */
	private Bitmap trimWhitespace(Bitmap src) {
		int w = src.getWidth();
		int h = src.getHeight();

		int[] pixels = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);

		// Scans rows from the bottom up for the last row containing a pixel with any channel below
		// 250. Example: with h=1000 and the last content at row 600, newHeight = 620 and the
		// bitmap is cropped. If content ends at row 985, min(1005, 1000) = 1000, which is at least
		// 990, so the source is returned unchanged. If no row has content, lastRow stays 0 and the
		// result is only 20 rows high.
		int lastRow = 0;
		int threshold = 250; // Less strict to catch subtle content

		// Scan from bottom UP to find last row with content
		for (int y = h - 1; y >= 0; y--) {
			boolean hasContent = false;

			for (int x = 0; x < w; x++) {
				int pixel = pixels[y * w + x];
				int r = Color.red(pixel);
				int g = Color.green(pixel);
				int b = Color.blue(pixel);

				if (r < threshold || g < threshold || b < threshold) {
					hasContent = true;
					break;
				}
			}

			if (hasContent) {
				lastRow = y;
				break;
			}
		}

		// Add 20px margin (2.5mm at 203dpi)
		int newHeight = Math.min(lastRow + 20, h);

		Log.d(TAG, "Trim: " + h + " -> " + newHeight + " px (saved " + (h - newHeight) + "");

		// Don't trim if we'd save less than 10px
		if (newHeight >= h - 10) {
			return src;
		}

		return Bitmap.createBitmap(src, 0, 0, w, newHeight);
	}

	private byte[] toEscPos(List<Bitmap> imgs) {
		java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();

		try {
			// Fixed command bytes are written once before all pages, and another fixed sequence
			// once after them. A line feed follows each page image.
			os.write(new byte[] { 0x1B, 0x40 });
			os.write(new byte[] { 0x1B, 0x33, 0x18 });

			for (Bitmap bm : imgs) {
				byte[] img = this.bitmapToEscPosBitImage(bm);
				os.write(img);

				os.write(new byte[] { 0x0A });
			}

			os.write(new byte[] { 0x1B, 0x32 });
			os.write(new byte[] { 0x1D, 0x56, 0x41, 0x00 });

		} catch (Exception e) {
			Log.e(TAG, "toEscPos error", e);
		}

		return os.toByteArray();
	}

	/**
	 * Convert Bitmap to ESC/POS bit image commands
	 */
	private byte[] bitmapToEscPosBitImage(Bitmap src) {
		java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();

		try {
			int w = src.getWidth();
			int h = src.getHeight();

			// Convert to monochrome by a fixed gray threshold
			int[] pixels = new int[w * h];
			src.getPixels(pixels, 0, w, 0, 0, w, h);

			// true = black dot, false = white
			boolean[][] black = new boolean[h][w];

			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int pixel = pixels[y * w + x];
					// Averages the three channels and marks the pixel black below 128. For
					// example, (100+120+140)/3 = 120 gives a black dot.
					int gray = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
					black[y][x] = gray < 128; // Dark pixels become true (black)
				}
			}

			// ESC *  - Image command
			// m=0 for 8-dot single-density
			// m=1 for 8-dot double-density
			int m = 0;  // Single density

			// Print in horizontal strips of 8 dots
			for (int y = 0; y < h; y += 8) {
				int stripHeight = Math.min(8, h - y);

				// ESC * command
				os.write(new byte[] { 0x1B, 0x2A, (byte) m });
				// The width is sent as two bytes, low byte first. For example, w=300 gives nL=44
				// and nH=1.
				os.write(w % 256);   // nL - width low byte
				os.write(w / 256);   // nH - width high byte

				// Image data
				for (int x = 0; x < w; x++) {
					int b = 0;
					for (int bit = 0; bit < 8; bit++) {
						if (y + bit < h && black[y + bit][x]) {
							b |= (128 >> bit); // MSB first
						}
					}
					os.write(b);
				}

				// A line feed after each 8-row strip moves the paper to the next strip.
				os.write(new byte[] { 0x0A });
			}

			Log.d(TAG, "Image converted: " + w + "" + h + " -> " + os.size() + " bytes");

		} catch (Exception e) {
			Log.e(TAG, "bitmapToEscPosBitImage error", e);
		}

		return os.toByteArray();
	}

	private boolean send(Printer p, byte[] data) {
		if (p == null) {
			Log.e(TAG, "Printer is null");
			return false;
		}

		Log.d(TAG, "Sending to: " + p.getName() + " (" + p.getAddress() + ")");

		BluetoothPrinterManager bt = BluetoothPrinterManager.Companion.getInstance(this.getApplicationContext());

		// Retry 3 times
		for (int i = 1; i <= 3; i++) {
			Log.d(TAG, "Connection attempt " + i + "/3");

			if (bt.connectToPrinter(p)) {
				try {
					bt.sendBytes(data);
					Log.d(TAG, "Data sent successfully");
					return true;

				} catch (Exception e) {
					Log.e(TAG, "Send error", e);
				} finally {
					bt.disconnect();
				}
			} else {
				Log.w(TAG, "Connection failed");
			}

			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				// ignore
			}
		}

		Log.e(TAG, "Failed to send after 3 attempts");
		return false;
	}

	private PrinterCapabilitiesInfo caps(PrinterId id) {
		// MediaSize takes mils (thousandths of an inch): 2280 × 0.0254 ≈ 57.9 mm wide and 11810 ×
		// 0.0254 ≈ 300 mm long. The receipt size, 203 dpi resolution and monochrome are the
		// defaults, and A4 is offered as a non-default option.
		return new PrinterCapabilitiesInfo.Builder(id)
				.addMediaSize(PrintAttributes.MediaSize.ISO_A4, false)
				.addMediaSize(new PrintAttributes.MediaSize("Receipt 58mm", "Receipt 58mm", 2280, 11810), true)
				.addResolution(new PrintAttributes.Resolution("Default", "Default", 203, 203), true)
				.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME)
				.build();
	}

	/**
	 * Publishes only printers already stored in the repository; it does not scan for Bluetooth
	 * devices.
	 */
	private class DiscoverySession extends PrinterDiscoverySession {

		@Override
		public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
			Log.d(TAG, "onStartPrinterDiscovery");

			// Load saved printers
			try {
				List<Printer> saved = PrinterRepository.Companion.getInstance(PrintBluetoothServiceImpl.this.getApplicationContext()).getAll();
				if (saved.isEmpty()) {
					Log.d(TAG, "No saved printers found");
					return;
				}

				// Each printer is added in its own call, so printers published before a failure
				// stay visible even if a later entry throws.
				for (Printer p : saved) {
					PrinterId id = PrintBluetoothServiceImpl.this.generatePrinterId("" + p.getAddress().replace(":", "_"));
					PrinterInfo pi = new PrinterInfo.Builder(id, p.getName(), PrinterInfo.STATUS_IDLE)
							.setCapabilities(PrintBluetoothServiceImpl.this.caps(id))
							.build();
					this.addPrinters(Collections.singletonList(pi));
					Log.d(TAG, "Published saved printer: " + p.getName());
				}

			} catch (Exception e) {
				Log.e(TAG, "Load err", e);
			}
		}

		@Override
		public void onStopPrinterDiscovery() {
			Log.d(TAG, "onStopPrinterDiscovery");
		}

		@Override
		public void onValidatePrinters(List<PrinterId> lids) {
			// no-op
		}

		@Override
		public void onStartPrinterStateTracking(PrinterId id) {
			Log.d(TAG, "onStartPrinterStateTracking: " + id.getLocalId());

			// Falls back to the raw local id as the display name when the repository lookup finds
			// no match or throws.
			String name = id.getLocalId();
			try {
				for (Printer p : PrinterRepository.Companion.getInstance(PrintBluetoothServiceImpl.this.getApplicationContext()).getAll()) {
					String lid = "" + p.getAddress().replace(":", "_");
					if (lid.equals(id.getLocalId())) {
						name = p.getName();
						break;
					}
				}
			} catch (Exception e) {
				// ignore
			}

			// Re-adding the printer with capabilities when tracking starts makes the capabilities
			// available for the selected printer even if discovery had not published it.
			PrinterInfo pi = new PrinterInfo.Builder(id, name, PrinterInfo.STATUS_IDLE)
					.setCapabilities(PrintBluetoothServiceImpl.this.caps(id))
					.build();
			this.addPrinters(Collections.singletonList(pi));
		}

		@Override
		public void onStopPrinterStateTracking(PrinterId id) {
			Log.d(TAG, "onStopPrinterStateTracking");
		}

		@Override
		public void onDestroy() {
			Log.d(TAG, "PrinterDiscoverySession destroyed");
		}
	}
}
