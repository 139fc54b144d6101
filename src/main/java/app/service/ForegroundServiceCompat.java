/*
 * Starts a service as a foreground service, a call available from API 26.
 */
package app.service;

import android.content.Context;
import android.content.Intent;

public final class ForegroundServiceCompat {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
