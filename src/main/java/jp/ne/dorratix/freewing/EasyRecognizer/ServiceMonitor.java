/*
 * Keeps a persistent notification on screen while this started service runs, and tapping it opens
 * the EasyRecognizer activity. onStartCommand reads the "isn" and "ini" preferences and builds the
 * notification through a long chain of Android version checks. On O and later it moves the service
 * to the foreground with that notification; on older versions it posts the notification through
 * NotificationManager. The isn field carries the show-or-not decision from onStartCommand to
 * onDestroy, which removes the notification again.
 */
package jp.ne.dorratix.freewing.EasyRecognizer;

import app.notify.ExtrasCache;
import app.notify.NotificationActions;
import app.notify.NotificationExtras;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class ServiceMonitor extends Service {

    /**
     * Upper bound on the title and text length; longer strings are cut to their first 5120
     * characters before they reach the builder.
     */
    private static final int MAX_CHARSEQUENCE_LENGTH = 5120;

    /**
     * Written by onStartCommand and read by onDestroy; it stays false if the service is destroyed
     * before any start command, so nothing is cancelled on pre-O devices in that case.
     */
    public boolean isn = false;

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service only runs through start
        // requests.
        return null;
    }

    @Override
    public final void onCreate() {
    }

    @Override
    public final void onDestroy() {
        // On O and later the foreground notification is removed when the service ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else if (isn) {
            // The cancel id matches the id used by nm.notify in onStartCommand, so the
            // notification posted there is the one removed; cancelAll then clears any other
            // notification of this app as well.
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(R.string.service_monitor);
            nm.cancelAll();
        }
    }

    @Override
    public final void onStart(Intent intent, int startId) { }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences mySharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        // The preference decides whether a notification is shown, but O and later always need one,
        // because startForeground is called there.
        isn = mySharedPreferences.getBoolean("isn", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isn = true;
        }
        // "ini" picks the icon and timestamp below: true gives icon_str with time 0, and false
        // gives the version-dependent values.
        boolean ini = mySharedPreferences.getBoolean("ini", false);
        if (isn) {
            int pendingFlags;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Before M no extra PendingIntent flags are passed.
                pendingFlags = PendingIntent.FLAG_MUTABLE;
            } else {
                pendingFlags = 0;
            }
            final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),0,new Intent(getApplicationContext(), EasyRecognizer.class),pendingFlags);
            int iconId;
            long ntime;
            long TIME_DISABLE = Long.MAX_VALUE;
            long TIME_ENABLE = -Long.MAX_VALUE;
            if (!ini) {
                // Reads the SDK level from its string form; at Gingerbread or later ntime becomes
                // -Long.MAX_VALUE and the icon is icon_blank, otherwise ntime is Long.MAX_VALUE
                // and the icon id is -1.
                final int androidv = Integer.parseInt(Build.VERSION.SDK);
                boolean isGingerbreadOrLater = androidv >= Build.VERSION_CODES.GINGERBREAD;
                ntime = isGingerbreadOrLater ? TIME_ENABLE : TIME_DISABLE;
                iconId = isGingerbreadOrLater ? R.drawable.icon_blank : -1;
            } else {
                iconId = R.drawable.icon_str;
                ntime = 0;
            }
            final NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channel "1" matches the key passed to the O builder below, and has lights,
                // vibration and sound all turned off.
                NotificationChannel mChannel = new NotificationChannel("1", "Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setDescription("Notification Channel Description");
                mChannel.enableLights(false);
                mChannel.enableVibration(false);
                mChannel.setSound(null, null);
                mChannel.setVibrationPattern(null);
                nm.createNotificationChannel(mChannel);
            }
            Context mContext = getApplicationContext();
            List<NotificationExtras.Holder> mActions = new ArrayList<>();
            List<NotificationExtras.Holder> mCarActions = new ArrayList<>();
            // A default Notification whose fields feed the builder chain, so most builder calls
            // pass default or empty values.
            Notification mNotification = new Notification();
            mNotification.when = System.currentTimeMillis();
            mNotification.audioStreamType = Notification.STREAM_DEFAULT;
            List<String> mPeople = new ArrayList<>();
            mNotification.icon = iconId;
            // If decoding returns null, scaling is skipped and setLargeIcon receives null.
            Bitmap mLargeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
            boolean isPost27 = Build.VERSION.SDK_INT >= 27;
            if (mLargeIcon != null && !isPost27) {
                // Scale the large icon down to fit the maximum notification icon size
                Resources resources = mContext.getResources();
                int maxWidth = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);
                int maxHeight = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);
                if (mLargeIcon.getWidth() > maxWidth || mLargeIcon.getHeight() > maxHeight) {
                    // Uses the smaller of the two ratios so both sides fit while keeping the
                    // aspect ratio; Math.max(1, …) avoids dividing by zero. For example, a 256x128
                    // bitmap with a 128x128 limit gives min(0.5, 1.0) = 0.5 and becomes 128x64,
                    // with ceil rounding any fraction up.
                    double scaleFactor = Math.min((double) maxWidth / Math.max(1, mLargeIcon.getWidth()), (double) maxHeight / Math.max(1, mLargeIcon.getHeight()));
                    mLargeIcon = Bitmap.createScaledBitmap(mLargeIcon, (int) Math.ceil(mLargeIcon.getWidth() * scaleFactor),
                            (int) Math.ceil(mLargeIcon.getHeight() * scaleFactor), true);
                }
            }


            final String contentTitle = getString(R.string.app_name);
            CharSequence mContentTitle = contentTitle;
            // For example, a 6000-character title would be cut to its first 5120 characters, and a
            // shorter one passes through unchanged.
            if (mContentTitle != null && contentTitle.length() > MAX_CHARSEQUENCE_LENGTH) mContentTitle = contentTitle.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
            final String contentText = getString(R.string.service_monitor);
            CharSequence mContentText = contentText;
            if (mContentText != null && contentText.length() > MAX_CHARSEQUENCE_LENGTH) mContentText = contentText.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            // Replaces the currentTimeMillis value set earlier, so the builder receives ntime as
            // the notification time.
            mNotification.when=ntime;
            List<Bundle> mActionExtrasList = new ArrayList<>();
            Bundle extras = new Bundle();
            String key = "1";

            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//SDK26
                b = new Notification.Builder(mContext, key);
            } else {
                b = new Notification.Builder(mContext);
            }
            // The ongoing flag set just above makes setOngoing true; the other flag tests read the
            // default Notification and give false.
            b.setWhen(mNotification.when)
                    .setSmallIcon(mNotification.icon, mNotification.iconLevel)
                    .setContent(mNotification.contentView)
                    .setTicker(mNotification.tickerText, null/*remoteView*/)
                    .setVibrate(mNotification.vibrate)
                    .setLights(mNotification.ledARGB, mNotification.ledOnMS, mNotification.ledOffMS)
                    .setOngoing((mNotification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                    .setOnlyAlertOnce((mNotification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                    .setAutoCancel((mNotification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                    .setDefaults(mNotification.defaults)
                    .setContentTitle(mContentTitle)
                    .setContentText(mContentText)
                    .setContentInfo(null)
                    .setContentIntent(pendingIntent)
                    .setDeleteIntent(mNotification.deleteIntent)
                    .setFullScreenIntent(null, (mNotification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                    .setLargeIcon(mLargeIcon)
                    .setNumber(0)
                    .setProgress(0, 0, false);
            // Before Lollipop the sound is given with a stream type; from Lollipop on it is set
            // with audio attributes further down.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {//21
                b.setSound(mNotification.sound, mNotification.audioStreamType);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {//SDK16+
                b.setSubText(null)
                        .setUsesChronometer(false)
                        .setPriority(Notification.PRIORITY_DEFAULT);
                // Each holder becomes an action with icon 0 and no title or intent. On 20 and
                // later its extras go into the action itself; on 16 to 19 they are kept in
                // mActionExtrasList in the same order, to be attached later by position.
                for (NotificationExtras.Holder action : mActions) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {//SDK20+
                        Notification.Action.Builder actionBuilder = new Notification.Action.Builder(0, null, null);
                        Bundle actionExtras = new Bundle();
                        actionExtras.putBoolean("android.support.allowGeneratedReplies", false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//SDK24+
                            actionBuilder.setAllowGeneratedReplies(false);
                        }

                        actionExtras.putInt("android.support.action.semanticAction", Notification.Action.SEMANTIC_ACTION_NONE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {//SDK28+
                            NotificationActions.clearSemanticAction(actionBuilder);
                        }

                        actionExtras.putBoolean("android.support.action.showsUserInterface", false);
                        actionBuilder.addExtras(actionExtras);
                        b.addAction(actionBuilder.build());
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {//SDk16+
                        b.addAction(0, null, null);
                        Bundle ibundle = new Bundle((Bundle) null);
                        ibundle.putBoolean("android.support.allowGeneratedReplies", false);
                        mActionExtrasList.add(ibundle);
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//SDK19+
                    // The time is hidden, so the extreme ntime values are not shown as a date.
                    b.setShowWhen(false);
                    // Only before Lollipop are people stored as a raw extras string array, because
                    // Lollipop and later use addPerson.
                    if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
                        if (!mPeople.isEmpty()) {
                            extras.putStringArray("android.people", mPeople.toArray(new String[mPeople.size()]));
                        }
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {//SDK20+
                b.setLocalOnly(false)
                        .setGroup(null)
                        .setGroupSummary(false)
                        .setSortKey(null);
            }

            Bundle carExtras = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                b.setCategory(null)
                        .setColor(Notification.COLOR_DEFAULT)
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setPublicVersion(null)
                        .setSound(mNotification.sound,mNotification.audioAttributes);
                for (String person : mPeople) {
                    b.addPerson(person);
                }
                if (mCarActions.size() > 0) {
                    carExtras = new Bundle();
                    // The fresh bundle never contains the key yet, so a new extensions bundle is
                    // always created here.
                    Bundle carExtensions = carExtras.getBundle("android.car.EXTENSIONS");
                    if (carExtensions == null) carExtensions = new Bundle();
                    Bundle mBundle = new Bundle();
                    // Each car action is stored under its index as a string key ("0", "1", …)
                    // inside "invisible_actions".
                    for (int i=0; i < mCarActions.size(); i++) {
                        String carID = Integer.toString(i);
                        Bundle mExtras = new Bundle();
                        mExtras.putInt("icon", 0);
                        mExtras.putCharSequence("title", null);
                        mExtras.putParcelable("actionIntent", null);
                        Bundle actionExtras = new Bundle();
                        actionExtras.putBoolean("android.support.allowGeneratedReplies", false);
                        mExtras.putBundle("extras", actionExtras);
                        mExtras.putParcelableArray("remoteInputs", null);
                        mExtras.putBoolean("showsUserInterface", false);
                        mExtras.putInt("semanticAction", Notification.Action.SEMANTIC_ACTION_NONE);
                        mBundle.putBundle(carID, mExtras);
                    }
                    carExtensions.putBundle("invisible_actions", mBundle);
                    carExtras.putBundle("android.car.EXTENSIONS", carExtensions);
                    // The same extensions bundle goes into carExtras, which N and later pass to
                    // setExtras, and into extras, which versions 20 to 23 pass to setExtras.
                    extras.putBundle("android.car.EXTENSIONS", carExtensions);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//SDK24+
                // On N and later the builder's extras become carExtras, which is null unless car
                // actions were collected.
                b.setExtras(carExtras);
                b.setRemoteInputHistory((CharSequence[]) null);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//sdk26
                b.setBadgeIconType(Notification.BADGE_ICON_NONE)
                        .setShortcutId(null)
                        .setTimeoutAfter(0)
                        .setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
                // key is the non-empty channel id "1", so sound, defaults, lights and vibration
                // are cleared to match the silent channel.
                if (!TextUtils.isEmpty(key)) {
                    b.setSound(null)
                            .setDefaults(0)
                            .setLights(0, 0, 0)
                            .setVibrate(null);
                }
            }
            Notification objNotif;
            // Versions 20 and later attach extras through the builder before building. Version 19
            // also adds the per-action extras map. Versions 16 to 18 build first and then merge
            // into the built notification, and older versions use getNotification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                objNotif = b.build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//SDK24+
                objNotif = b.build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {//SDK20+
                b.setExtras(extras);
                objNotif = b.build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//SDK19
                SparseArray<Bundle> actionExtrasMap = ExtrasCache.buildActionExtrasMap(mActionExtrasList);
                if (actionExtrasMap != null) {
                    extras.putSparseParcelableArray("android.support.actionExtras", actionExtrasMap);
                }
                b.setExtras(extras);

                objNotif = b.build();

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {//SDK16+
                objNotif = b.build();
                // Merge the collected extras into the notification without overwriting existing keys
                Bundle mnExtras = NotificationExtras.getExtras(objNotif);
                // Copies extras and removes every key the built notification already has, so
                // putAll adds only new keys. For example, if both hold "android.people", the
                // notification's own value is kept.
                Bundle mbundle = new Bundle(extras);
                for (String mKey : extras.keySet()) {
                    if (mnExtras.containsKey(mKey)) {
                        mbundle.remove(mKey);
                    }
                }
                mnExtras.putAll(mbundle);
                // Action extras are keyed by the action's position, matching the order in which
                // addAction was called in the loop above.
                SparseArray<Bundle> actionExtrasMap = ExtrasCache.buildActionExtrasMap(mActionExtrasList);
                if (actionExtrasMap != null) {
                    NotificationExtras.getExtras(objNotif).putSparseParcelableArray("android.support.actionExtras", actionExtrasMap);
                }
            } else {
                objNotif = b.getNotification();
            }

            // Set after building so the flag is not replaced by the builder; it stops the user
            // from clearing the notification.
            objNotif.flags |= Notification.FLAG_NO_CLEAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A foreground service needs a non-zero notification id; pre-O uses the
                // R.string.service_monitor id instead, which onDestroy cancels.
                startForeground(1, objNotif);
            } else {
                nm.notify(R.string.service_monitor, objNotif);
            }
        }
        // START_STICKY asks the system to recreate the service after killing it. The intent is not
        // read here, so a restart with a null intent rebuilds the same notification.
        return START_STICKY;
    }

}
