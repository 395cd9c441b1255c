/*
 * Runs a plain background service whose only visible effect is a startup notification. On creation
 * it looks up the notification manager, registers a low-importance channel on Android 8 and later,
 * and then posts one non-ongoing notification, so the channel exists before anything is posted to
 * it. The service does no work on start commands and cannot be bound.
 */
package ar.com.bradatro.nexopossbtprinter.print;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class ConcretePrintService extends Service {

	private static final String TAG = "ConcretePrintService";
	private static final String CHANNEL_ID = "nexo_print_service_channel";
	private NotificationManager nm;

	@Override
	public void onCreate() {
		super.onCreate();
		// May be null, so the channel and notify helpers check it before use instead of failing.
		this.nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		this.createChannelIfNeeded();
		this.showStartupNotification();
		Log.d(TAG, "ConcretePrintService created");
	}

	private void createChannelIfNeeded() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel ch = new NotificationChannel(
					CHANNEL_ID,
					"Nexo Print Service",
					NotificationManager.IMPORTANCE_LOW);
			ch.setDescription("Servicio de impresi\u00f3n Bluetooth Nexo");
			// Creating a channel whose id already exists is harmless, so calling this on every
			// onCreate is fine.
			if (this.nm != null) this.nm.createNotificationChannel(ch);
		}
	}

	// On Android 13+ posting notifications requires the runtime permission
	private boolean canPostNotifications() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
					== PackageManager.PERMISSION_GRANTED;
		}
		return true;
	}

	/**
	 * The notification is silently dropped when there is no manager or no permission; only a
	 * warning is logged.
	 */
	private void notifyIfAllowed(int id, Notification n) {
		if (this.nm == null) return;
		if (this.canPostNotifications()) {
			this.nm.notify(id, n);
		} else {
			Log.w(TAG, "Missing POST_NOTIFICATIONS permission; skipping notification id=" + id);
		}
	}

	private void showStartupNotification() {
		Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentTitle("Nexo Print Service")
				.setContentText("Servicio de impresi\u00f3n activo")
				.setSmallIcon(android.R.drawable.stat_sys_upload)
				.setOngoing(false)
				.build();
		// This id is fixed, so re-posting replaces the earlier startup notification rather than
		// adding another.
		this.notifyIfAllowed(1001, n);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY: if the system kills the service, it is not recreated automatically.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null; // No binding needed
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "ConcretePrintService destroyed");
	}
}
