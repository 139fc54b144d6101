/*
 * Starts a service the way the running API level requires, sending API 26 and later through the
 * foreground-service call.
 */
package app.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class ServiceStarter {
    public static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ForegroundServiceCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }
}
