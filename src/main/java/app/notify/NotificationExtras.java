/*
 * Returns a notification's extras bundle: the public field on API 19 and later, a hidden field
 * read by reflection on API 16 to 18, and null below that. The reflected field and its failure
 * flag live in ExtrasCache and are read and written only under its lock.
 */
package app.notify;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.Field;

public final class NotificationExtras {
    public static final class Holder {
        
    }

    public static Bundle getExtras(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return notification.extras;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle bundle = null;
            // before API 19 the extras field is hidden and read by reflection
            synchronized (ExtrasCache.lock) {
                // Once accessFailed is set, every later call on API 16 to 18 returns null without
                // retrying.
                if (!ExtrasCache.accessFailed) {
                    try {
                        if (ExtrasCache.extrasField == null) {
                            Field declaredField = Notification.class.getDeclaredField("extras");
                            if (!Bundle.class.isAssignableFrom(declaredField.getType())) {
                                ExtrasCache.accessFailed = true;
                                return bundle;
                            }
                            declaredField.setAccessible(true);
                            ExtrasCache.extrasField = declaredField;
                        }
                        Bundle extras = (Bundle) ExtrasCache.extrasField.get(notification);
                        // A missing bundle is replaced and stored back into the notification, so
                        // values put into the returned bundle stay with it.
                        if (extras == null) {
                            extras = new Bundle();
                            ExtrasCache.extrasField.set(notification, extras);
                        }
                        bundle = extras;
                    } catch (IllegalAccessException | NoSuchFieldException e) {
                        ExtrasCache.accessFailed = true;
                    }
                }
                return bundle;
            }
        } else {
            return null;
        }
    }
}
