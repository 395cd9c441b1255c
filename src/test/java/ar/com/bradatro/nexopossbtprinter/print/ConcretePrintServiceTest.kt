/*
 * Starts ConcretePrintService through Robolectric and checks that its startup notification, whose
 * text is the Spanish active-service message, is posted only when POST_NOTIFICATIONS is granted.
 */
package ar.com.bradatro.nexopossbtprinter.print

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConcretePrintServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each read asks the shadow NotificationManager for everything posted up
     * to that moment.
     */
    private val notifications
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun postsStartupNotificationWhenAllowed() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        Robolectric.setupService(ConcretePrintService::class.java)
        assertEquals("Servicio de impresi\u00f3n activo",
            notifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun postsNoNotificationWithoutPermission() {
        Robolectric.setupService(ConcretePrintService::class.java)
        // No grant is made here, and Robolectric reports an ungranted permission as denied.
        assertTrue(notifications.isEmpty())
    }
}
