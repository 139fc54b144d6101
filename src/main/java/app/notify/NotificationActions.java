package app.notify;

import android.app.Notification;

public final class NotificationActions {
    /**
     * Sets the semantic action to 0, the platform value for none. Requires API 28.
     */
    public static void clearSemanticAction(Notification.Action.Builder builder) {
        builder.setSemanticAction(0);
    }
}
