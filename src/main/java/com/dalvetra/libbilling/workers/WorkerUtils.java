/*
 * Holds static helpers shared by both workers: a status notification, a fixed pause and an error
 * toast. Each status message reuses one channel id and notification id 1, so a newer message
 * replaces the one already shown instead of stacking. The pause blocks the calling thread for
 * three seconds. The error toast is queued on the main looper, which lets worker threads show it
 * without touching the UI thread themselves.
 */
package com.dalvetra.libbilling.workers;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dalvetra.libbilling.ConstantsB;
import com.dalvetra.libbilling.R;

/**
 * Time and notification helpers used by the worker implementations
 */
final class WorkerUtils {
    private static final String TAG = WorkerUtils.class.getSimpleName();
    /* Higher level notifications are more invasive */
    @TargetApi(Build.VERSION_CODES.O)
    static void makeStatusNotification(String message, Context context) {
        // Make a channel if necessary
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = ConstantsB.VERBOSE_NOTIFICATION_CHANNEL_NAME;
            String description = ConstantsB.VERBOSE_NOTIFICATION_CHANNEL_DESCRIPTION;
            // High importance on the channel, together with PRIORITY_HIGH on the builder, lets the
            // notification appear prominently on both newer and older Android versions.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // This id must equal the one passed to NotificationCompat.Builder below, or the
            // notification is posted to a channel that does not exist. Creating a channel again
            // with the same id does not add a duplicate.
            NotificationChannel channel = new NotificationChannel("VERBOSE_NOTIFICATION", name, importance);
            channel.setDescription(description);

            // Add the channel
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Create the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "VERBOSE_NOTIFICATION")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(ConstantsB.NOTIFICATION_TITLE)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVibrate(new long[0]);

        // Show the notification
        NotificationManagerCompat.from(context).notify(1, builder.build());
    }

    static void sleep() {
        try {
            // The pause is 3000 ms with zero extra nanoseconds, and it blocks whichever worker
            // thread calls it.
            Thread.sleep(3000, 0);
        } catch (InterruptedException e) {
            // An interrupt ends the pause early; it is only logged, and the caller goes on with
            // its work.
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * The private constructor keeps this static-only helper from being instantiated.
     */
    private WorkerUtils() {
    }

    /**
     * A Toast needs a Looper thread, so the call is posted to the main looper with zero delay,
     * which runs it on the main thread's next pass.
     */
    static void showErrorMsg(final Context context, final String errorMsg){
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
        }, 0);
    }
}
