/*
 * Posts a notification for a downloaded ticket that opens RenteroTicketActivity with the ticket's
 * purchase id. getInstance() lazily creates one notifier on the application context. Each
 * sendNotification() call checks that notifications are enabled, registers the channel on Android
 * 8 and later, and posts under an id derived from the purchase id.
 */
package de.rendavia.mticket.ticket

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rentero.mobile.android.R

/**
 * Tells the user with a notification that a bought ticket has been downloaded; tapping it opens
 * the ticket.
 */
class TicketNotifier private constructor(private val context: Context) {

    fun sendNotification(ticket: BaseTicketMeta) {
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) {
            return
        }
        // Channels exist only from Android 8 on. Creating a channel whose id already exists does
        // not duplicate it; only its name is updated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.eos_ms_rentero_notification_channel_tickets),
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
        }
        // NEW_TASK is needed because the stored context is the application context, not an
        // activity.
        val intent = Intent(context, RenteroTicketActivity::class.java)
            .putExtra(RenteroTicketActivity.TICKET_ID, ticket.purchaseId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Using the purchase id's hash as the request code keeps one pending intent per ticket.
        // UPDATE_CURRENT refreshes its extras, and apps targeting Android 12 or later must set a
        // mutability flag.
        val pendingIntent = PendingIntent.getActivity(
            context,
            ticket.purchaseId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.eos_ms_rentero_icon_purchases)
            .setContentTitle(context.getString(R.string.eos_ms_rentero_notification_ticket_ready))
            .setContentText(ticket.title)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // This is the same hash as the request code, so a second call for the same purchase
        // replaces its notification instead of adding one. Purchases with equal hashes share a
        // slot.
        manager.notify(ticket.purchaseId.hashCode(), notification)
    }

    companion object {
        private const val CHANNEL_ID = "eos_ms_tickets"

        /**
         * Volatile, so the unlocked check in getInstance() sees an instance published by another
         * thread.
         */
        @Volatile
        private var instance: TicketNotifier? = null

        @JvmStatic
        fun getInstance(context: Context): TicketNotifier =
            instance ?: synchronized(this) {
                // The second check under the lock stops two racing threads from each creating a
                // notifier. Keeping only the application context means the static field holds no
                // activity.
                instance ?: TicketNotifier(context.applicationContext).also { instance = it }
            }
    }
}
