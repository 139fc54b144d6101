package app.notify;

import android.app.Notification;

public final class NotificationActions {
    /**
     * Sets the semantic action to none. Requires API 28.
     */
    public static void clearSemanticAction(Notification.Action.Builder builder) {
        builder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
    }
}
