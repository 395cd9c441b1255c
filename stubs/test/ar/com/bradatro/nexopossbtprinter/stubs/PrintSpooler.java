/*
 * Stand-in for Android's print spooler, which Robolectric does not run. It binds a print service
 * and becomes its client, runs printer discovery and state tracking and keeps the printers
 * published, queues print jobs of a PDF file to a printer (writing the document when the service
 * asks for it) and can ask to cancel them, keeping each job's state and error as the service sets
 * them. Like the real spooler it drops a job once it is completed or cancelled, so later state
 * changes of that job are refused.
 */
package ar.com.bradatro.nexopossbtprinter.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PrintSpooler extends IPrintServiceClient.Stub {

	public final Map<PrinterId, PrinterInfo> printers = new LinkedHashMap<>();
	private final Map<PrintJobId, PrintJobInfo> jobs = new HashMap<>();
	private final Map<PrintJobId, String> errors = new HashMap<>();
	private final Map<PrintJobId, File> documents = new HashMap<>();
	private final IPrintService service;

	public PrintSpooler(PrintService printService) throws RemoteException {
		this.service = IPrintService.Stub.asInterface(printService.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
		this.service.setClient(this);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void discover() throws RemoteException {
		this.service.createPrinterDiscoverySession();
		this.service.startPrinterDiscovery(new ArrayList<>());
		idle();
	}

	public void track(PrinterId id) throws RemoteException {
		this.service.startPrinterStateTracking(id);
		idle();
	}

	/** Hands the job to the service; await runs it. */
	public PrintJobId queue(File pdf, PrinterId printer) throws RemoteException {
		PrintJobInfo info = new PrintJobInfo();
		info.setId(new PrintJobId());
		info.setPrinterId(printer);
		info.setState(PrintJobInfo.STATE_QUEUED);
		this.jobs.put(info.getId(), info);
		this.documents.put(info.getId(), pdf);
		this.service.onPrintJobQueued(new PrintJobInfo(info));
		return info.getId();
	}

	public void cancel(PrintJobId id) throws RemoteException {
		this.service.requestCancelPrintJob(this.getPrintJobInfo(id));
		idle();
	}

	/** Runs the main looper until the job is completed, failed or cancelled, for at most 30 s. */
	public int await(PrintJobId id) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			idle();
			int state = this.state(id);
			if (state == PrintJobInfo.STATE_COMPLETED || state == PrintJobInfo.STATE_FAILED
					|| state == PrintJobInfo.STATE_CANCELED) {
				break;
			}
			Thread.sleep(20);
		}
		return this.state(id);
	}

	public int state(PrintJobId id) {
		return this.jobs.get(id).getState();
	}

	public String error(PrintJobId id) {
		return this.errors.get(id);
	}

	@Override
	public List<PrintJobInfo> getPrintJobInfos() {
		List<PrintJobInfo> copies = new ArrayList<>();
		for (PrintJobInfo info : this.jobs.values()) copies.add(new PrintJobInfo(info));
		return copies;
	}

	@Override
	public PrintJobInfo getPrintJobInfo(PrintJobId id) {
		// An unknown id throws NullPointerException here, whereas the system spooler returns null.
		return new PrintJobInfo(this.jobs.get(id));
	}

	@Override
	public boolean setPrintJobState(PrintJobId id, int state, String error) {
		PrintJobInfo info = this.jobs.get(id);
		if (info.getState() == PrintJobInfo.STATE_COMPLETED || info.getState() == PrintJobInfo.STATE_CANCELED) {
			return false;
		}
		info.setState(state);
		this.errors.put(id, error);
		return true;
	}

	@Override
	public boolean setPrintJobTag(PrintJobId id, String tag) {
		// Every tag is refused here, whereas the system spooler stores a changed tag on the job
		// and returns true.
		return false;
	}

	@Override
	public void writePrintJobData(ParcelFileDescriptor sink, PrintJobId id) {
		try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(sink)) {
			Files.copy(this.documents.get(id).toPath(), out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Progress and status updates are dropped here, whereas the system spooler records them on the
	 * job.
	 */
	@Override
	public void setProgress(PrintJobId id, float progress) {}

	@Override
	public void setStatus(PrintJobId id, CharSequence status) {}

	@Override
	public void setStatusRes(PrintJobId id, int status, CharSequence appPackageName) {}

	@Override
	public void onPrintersAdded(ParceledListSlice printers) {
		for (Object p : printers.getList()) this.printers.put(((PrinterInfo) p).getId(), (PrinterInfo) p);
	}

	@Override
	public void onPrintersRemoved(ParceledListSlice printerIds) {
		for (Object id : printerIds.getList()) this.printers.remove(id);
	}

	@Override
	public void onCustomPrinterIconLoaded(PrinterId id, Icon icon) {}
}
