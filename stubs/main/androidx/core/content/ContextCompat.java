/*
 * Stand-in for androidx.core's ContextCompat, which no registry reachable here serves: only the
 * member this app calls, handed on to the platform's own permission check.
 */
package androidx.core.content;

import android.content.Context;

public final class ContextCompat {

	private ContextCompat() {}

	public static int checkSelfPermission(Context context, String permission) {
		// There is no null check here, unlike ContextCompat, which throws.
		return context.checkSelfPermission(permission);
	}
}
