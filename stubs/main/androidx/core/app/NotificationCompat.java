/*
 * Stand-in for androidx.core's NotificationCompat, which no registry reachable here serves: only
 * the Builder members this app calls, handed on to the platform's Notification.Builder.
 */
package androidx.core.app;

import android.app.Notification;
import android.content.Context;

public final class NotificationCompat {

	private NotificationCompat() {}

	public static class Builder {
		private final Notification.Builder builder;

		public Builder(Context context, String channelId) {
			// This needs API 26 for Notification.Builder(Context, String), unlike
			// NotificationCompat, which also builds on older releases.
			this.builder = new Notification.Builder(context, channelId);
		}

		public Builder setContentTitle(CharSequence title) {
			this.builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			this.builder.setContentText(text);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			this.builder.setSmallIcon(icon);
			return this;
		}

		public Builder setOngoing(boolean ongoing) {
			this.builder.setOngoing(ongoing);
			return this;
		}

		public Notification build() {
			return this.builder.build();
		}
	}
}
