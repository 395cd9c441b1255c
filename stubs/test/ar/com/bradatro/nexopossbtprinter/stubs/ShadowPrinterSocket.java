/*
 * Stand-in for the Bluetooth receipt printer: a shadow of BluetoothSocket whose connection always
 * comes up and which keeps every byte written to it, so a run can show what the printer received.
 * A test can tell it to refuse writes, as a printer that drops the link would.
 */
package ar.com.bradatro.nexopossbtprinter.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowPrinterSocket {

	private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private static volatile boolean refuseWrites;

	public static byte[] received() {
		return received.toByteArray();
	}

	public static void refuseWrites(boolean refuse) {
		refuseWrites = refuse;
	}

	public static void reset() {
		received.reset();
		refuseWrites = false;
	}

	@Implementation
	protected void connect() {}

	@Implementation
	protected OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				this.write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				if (refuseWrites) throw new IOException("Printer refused the data");
				received.write(b, off, len);
			}
		};
	}

	/**
	 * Writes after close still land in received here, whereas a closed BluetoothSocket's stream
	 * throws IOException.
	 */
	@Implementation
	protected void close() {}
}
