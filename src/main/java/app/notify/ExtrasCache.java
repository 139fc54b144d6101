package app.notify;

import android.os.Bundle;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Shared state for reading a notification's hidden extras field before API 19, and the action
 * extras that go with it.
 */
public final class ExtrasCache {
    public static final Object lock = new Object();
    public static boolean accessFailed;
    public static Field extrasField;

    /**
     * Maps each action's position to its extras bundle. Returns null when no action has extras.
     */
    public static SparseArray<Bundle> buildActionExtrasMap(List<Bundle> actionExtrasList) {
        SparseArray<Bundle> actionExtrasMap = null;
        for (int i = 0; i < actionExtrasList.size(); i++) {
            Bundle actionExtras = actionExtrasList.get(i);
            if (actionExtras != null) {
                if (actionExtrasMap == null) {
                    actionExtrasMap = new SparseArray<>();
                }
                actionExtrasMap.put(i, actionExtras);
            }
        }
        return actionExtrasMap;
    }
}
