/*
 * Checks the settings screen and the notification service together. Toggling the "isn", "ini" and
 * "ibe" checkboxes in MyPreferenceActivity is expected to show toasts and to request starts or
 * stops of ServiceMonitor. Robolectric only records those requests, so runStartedService takes the
 * recorded start intent and runs the service itself. The notifications it posts can then be
 * inspected through the NotificationManager or the service's shadow.
 */
package jp.ne.dorratix.freewing.EasyRecognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The count of active notifications shows whether the service's notification is still posted.
     */
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    private MyPreferenceActivity openSettings() {
        return Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
    }

    /**
     * Sets a checkbox by key; the cast fails if the key names a preference of another type.
     */
    private static void check(MyPreferenceActivity settings, String key, boolean on) {
        ((CheckBoxPreference) settings.findPreference(key)).setChecked(on);
    }

    /** Runs the service the way the platform would for the start request the app sent. */
    private ServiceController<ServiceMonitor> runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        // Fails unless the next recorded start request is for ServiceMonitor, and it consumes that
        // request.
        assertEquals(ServiceMonitor.class.getName(), started.getComponent().getClassName());
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as the platform
        // would.
        return Robolectric.buildService(ServiceMonitor.class, started).create().startCommand(0, 1);
    }

    @Test
    public void settingsOpenFromButtonAndMenuAndShowTheVersion() {
        EasyRecognizer main = Robolectric.buildActivity(EasyRecognizer.class).setup().get();
        // The menu button and the options menu item both have to open the settings screen.
        main.findViewById(R.id.menu_button).performClick();
        assertEquals(MyPreferenceActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.menu_preferences);
        assertEquals(MyPreferenceActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        assertEquals(app.getString(R.string.fw_copyright, "1.0"),
                openSettings().findPreference("ps_ver").getSummary().toString());
    }

    @Test
    public void isnStartsAndStopsTheServiceAndItsNotification() {
        MyPreferenceActivity settings = openSettings();
        check(settings, "isn", true);
        // Turning "isn" on shows the grantn toast and requests a start; once that start runs,
        // exactly one notification is active.
        assertEquals(app.getString(R.string.grantn), ShadowToast.getTextOfLatestToast());
        ServiceController<ServiceMonitor> service = runStartedService();
        assertEquals(1, nm.getActiveNotifications().length);

        check(settings, "isn", false);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ServiceMonitor.class.getName(), stopped.getComponent().getClassName());
        // Stopping is only requested, so the test destroys the service itself; destroying it must
        // remove the notification.
        service.destroy();
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void iniRestartsTheServiceWithItsIcon() {
        MyPreferenceActivity settings = openSettings();
        check(settings, "isn", true);
        // Destroys the first run so that the next start request comes from the "ini" change.
        runStartedService().destroy();

        check(settings, "ini", true);
        // With "isn" on, changing "ini" requests a stop followed by a new start.
        assertNotNull(shadowOf(app).getNextStoppedService());
        ServiceController<ServiceMonitor> service = runStartedService();
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // "ini" on selects the icon_str small icon; "ini" off selects icon_blank.
        assertEquals(R.drawable.icon_str, shown.getSmallIcon().getResId());
        service.destroy();

        check(settings, "ini", false);
        assertNotNull(shadowOf(app).getNextStoppedService());
        shown = shadowOf(runStartedService().get()).getLastForegroundNotification();
        assertEquals(R.drawable.icon_blank, shown.getSmallIcon().getResId());

        check(settings, "isn", false);
        check(settings, "ini", true);
        // With "isn" off, changing "ini" starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void ibeShowsTheGrantHintOnlyWhenTurnedOn() {
        MyPreferenceActivity settings = openSettings();
        check(settings, "ibe", true);
        // "ibe" shows the grant toast only when it is turned on, and it never starts the service.
        assertEquals(app.getString(R.string.grant), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        check(settings, "ibe", false);
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceRunsInTheForegroundWithAnOngoingNotification() {
        // Built without an intent, which shows that the start command does not depend on one.
        ServiceMonitor service = Robolectric.buildService(ServiceMonitor.class).create()
                .startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        // The notification goes on channel "1", and that channel must exist in the
        // NotificationManager.
        assertEquals("1", shown.getChannelId());
        assertNotNull(nm.getNotificationChannel("1"));
        assertEquals(app.getString(R.string.app_name), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.service_monitor), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(shown.getLargeIcon());
        int flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // Masking keeps other flags from mattering; both the ongoing and the no-clear flags must
        // be set.
        assertEquals(flags, shown.flags & flags);
        // Tapping the notification opens EasyRecognizer.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(EasyRecognizer.class.getName(), tap.getComponent().getClassName());
        // The service accepts no binding: onBind gives null.
        assertNull(service.onBind(new Intent(app, ServiceMonitor.class)));
    }
}
