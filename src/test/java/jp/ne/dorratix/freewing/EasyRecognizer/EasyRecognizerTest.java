/*
 * Drives the EasyRecognizer activity under Robolectric. Each test opens it with an intent, clicks
 * its buttons and plays the speech recognizer by sending results back. It then checks the pick
 * dialog, clipboard, toasts, returned result and the activities and services that get started.
 * Settings in the default SharedPreferences ("offensive", "blank", "def", "isn", "sas") are
 * committed before the step they should affect. The helpers chain: click captures the recognize
 * request, recognize answers it and returns the pick list, and items reads that list's texts.
 */
package jp.ne.dorratix.freewing.EasyRecognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EasyRecognizerTest {
    /**
     * Action for intercept mode, in which the picked text is returned to the caller instead of
     * being copied.
     */
    static final String INTERCEPT = "com.adamrocker.android.simeji.ACTION_INTERCEPT";
    /**
     * Package that installBrowser registers as launchable; web searches are expected to target it
     * only when "def" is on.
     */
    static final String BROWSER = "com.android.chrome";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The activity reads these values while it runs: resultsAreOfferedInThePickList changes
     * "blank" after the activity is open, and the next result is affected.
     */
    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private EasyRecognizer open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and start-up
        // service check are in place before the test acts.
        return Robolectric.buildActivity(EasyRecognizer.class, intent).setup().get();
    }

    private ShadowActivity.IntentForResult click(EasyRecognizer activity, int button) {
        activity.findViewById(button).performClick();
        // startActivityForResult is recorded in both of Robolectric's started-activity queues.
        // Draining the plain queue here means that later getNextStartedActivity calls see only
        // activities started after the click, such as the browser intent.
        shadowOf(activity).getNextStartedActivity();
        // Null when the click started nothing, for example when no recognizer resolves.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Plays the recognizer: answers the request the button sent with the given texts. */
    private ListView recognize(EasyRecognizer activity, int button, String... heard) {
        ShadowActivity.IntentForResult sent = click(activity, button);
        // The recognizer sends its texts as an ArrayList under EXTRA_RESULTS; with no texts the
        // list is empty, not missing.
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(heard)));
        // receiveResult matches the request by its intent and calls the activity's
        // onActivityResult with RESULT_OK.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, data);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null means that no dialog was shown at all; otherwise this is the list inside the newest
        // dialog.
        return dialog == null ? null : (ListView) shadowOf(dialog).getView();
    }

    private static ArrayList<String> items(ListView list) {
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add((String) list.getAdapter().getItem(i));
        }
        return texts;
    }

    private void installBrowser() {
        // Registers a launcher entry for BROWSER so that the package manager reports it as
        // installed; without this, the tests expect the search intent to carry no package.
        ActivityInfo info = new ActivityInfo();
        info.packageName = BROWSER;
        info.name = BROWSER + ".Main";
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = info;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(BROWSER);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolve);
    }

    @Test
    public void mainScreenOpensWithItsButtonsAndNoTitle() {
        EasyRecognizer activity = open(new Intent(Intent.ACTION_MAIN));
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // In main mode all six views are visible, unlike intercept mode, where the menu button and
        // the web toggle are gone.
        for (int id : new int[] {R.id.bt1, R.id.bt2, R.id.bt3, R.id.bt0, R.id.btc, R.id.menu_button}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertTrue(activity.findViewById(R.id.btm) instanceof ToggleButton);
        activity.findViewById(R.id.btc).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void languageButtonsSendTheRecognizeIntent() {
        EasyRecognizer activity = open(new Intent(Intent.ACTION_MAIN));
        // The expected languages follow the order of the buttons below; bt0 sends no language at
        // all, so the extra reads back as null.
        String[] expected = {"ja-JP", "zh-CN", "en-US", null};
        int[] buttons = {R.id.bt1, R.id.bt2, R.id.bt3, R.id.bt0};
        for (int i = 0; i < buttons.length; i++) {
            ShadowActivity.IntentForResult sent = click(activity, buttons[i]);
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, sent.intent.getAction());
            // Request code 123 goes with the free-form model; with the web toggle on it becomes
            // 124.
            assertEquals(123, sent.requestCode);
            assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                    sent.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
            assertEquals(expected[i], sent.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
            // With "offensive" unset, offensive words are masked by default.
            assertTrue(sent.intent.getBooleanExtra(RecognizerIntent.EXTRA_MASK_OFFENSIVE_WORDS, false));
        }
    }

    @Test
    public void webToggleAndOffensiveSettingChangeTheRequest() {
        // Turning "offensive" off must clear the mask flag, and checking btm switches both the
        // model and the request code.
        prefs().putBoolean("offensive", false).commit();
        EasyRecognizer activity = open(new Intent(Intent.ACTION_MAIN));
        ((ToggleButton) activity.findViewById(R.id.btm)).setChecked(true);
        ShadowActivity.IntentForResult sent = click(activity, R.id.bt3);
        assertEquals(124, sent.requestCode);
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH,
                sent.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertFalse(sent.intent.getBooleanExtra(RecognizerIntent.EXTRA_MASK_OFFENSIVE_WORDS, true));
    }

    @Test
    public void withoutRecognizerShowsCantAndCloses() {
        EasyRecognizer activity = open(new Intent(Intent.ACTION_MAIN));
        // With checkActivities on, Robolectric throws ActivityNotFoundException when nothing
        // handles the recognize intent. The activity is expected to show the "cant" toast and
        // finish, so click returns null.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertNull(click(activity, R.id.bt1));
        assertEquals(app.getString(R.string.cant), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resultsAreOfferedInThePickList() {
        EasyRecognizer activity = open(new Intent(Intent.ACTION_MAIN));
        ListView list = recognize(activity, R.id.bt3, "hello world", "hello word");
        // With "blank" unset, spaces are removed from each result: "hello world" becomes
        // "helloworld", and the order of the results is kept.
        assertEquals(Arrays.asList("helloworld", "helloword"), items(list));
        assertEquals(app.getString(R.string.choice),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        prefs().putBoolean("blank", false).commit();
        // With "blank" off, the spaces stay.
        assertEquals(Arrays.asList("hello world"), items(recognize(activity, R.id.bt3, "hello world")));
    }

    @Test
    public void emptyAndCancelledResults() {
        EasyRecognizer activity = open(new Intent(Intent.ACTION_MAIN));
        // An empty result list shows no dialog, only the "notrc" toast.
        assertNull(recognize(activity, R.id.bt1));
        assertEquals(app.getString(R.string.notrc), ShadowToast.getTextOfLatestToast());

        // Clears the earlier toast so that the count below covers only the cancelled result.
        ShadowToast.reset();
        ShadowActivity.IntentForResult sent = click(activity, R.id.bt1);
        // A cancelled result with null data must show nothing and leave the activity open.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pickingCopiesTheTextAndCloses() {
        EasyRecognizer activity = open(new Intent(Intent.ACTION_MAIN));
        ListView list = recognize(activity, R.id.bt1, "one", "two");
        // Position 1 picks "two". It is copied to the clipboard, shown as a toast and the dialog
        // is dismissed.
        list.performItemClick(null, 1, 1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("two", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("two", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The activity only finishes once the main looper runs, so the finish is expected to be
        // posted rather than done during the click.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // With the web toggle off, a pick starts no further activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void webSearchOpensTheNamedBrowserWhenDefIsOnAndItIsInstalled() {
        installBrowser();
        prefs().putBoolean("blank", false).putBoolean("def", true).commit();
        EasyRecognizer activity = open(new Intent(Intent.ACTION_MAIN));
        ((ToggleButton) activity.findViewById(R.id.btm)).setChecked(true);
        recognize(activity, R.id.bt3, "a b").performItemClick(null, 0, 0);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        // The query is URL-encoded, so the space in "a b" becomes "+".
        assertEquals("https://www.google.co.jp/search?q=a+b", search.getDataString());
        assertEquals(BROWSER, search.getPackage());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webSearchUsesAnyBrowserOtherwiseAndClosesAfterTheDelay() {
        prefs().putBoolean("blank", false).putBoolean("def", true).commit();
        EasyRecognizer activity = open(new Intent(Intent.ACTION_MAIN));
        ((ToggleButton) activity.findViewById(R.id.btm)).setChecked(true);
        // Here '&' becomes %26, which keeps "b&c" inside the q parameter. No browser is installed,
        // so the intent has no package.
        recognize(activity, R.id.bt0, "a b&c").performItemClick(null, 0, 0);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.google.co.jp/search?q=a+b%26c", search.getDataString());
        assertNull(search.getPackage());
        // The close is delayed: 5999 ms of idling is not enough, and 1 ms more is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5999));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(activity.isFinishing());

        installBrowser();
        // With "def" off, even an installed BROWSER is not chosen.
        prefs().putBoolean("def", false).commit();
        activity = open(new Intent(Intent.ACTION_MAIN));
        ((ToggleButton) activity.findViewById(R.id.btm)).setChecked(true);
        recognize(activity, R.id.bt0, "x").performItemClick(null, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void interceptActionReturnsThePickedTextToTheCaller() {
        EasyRecognizer activity = open(new Intent(INTERCEPT));
        assertEquals(View.GONE, activity.findViewById(R.id.menu_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btm).getVisibility());
        // "ni hao" comes back as "nihao" because "blank" is unset. The text is returned under the
        // "replace_key" extra with RESULT_OK, and no activity is started.
        recognize(activity, R.id.bt2, "ni hao").performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("nihao", shadowOf(activity).getResultIntent().getStringExtra("replace_key"));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void mainScreenStartsTheServiceWhenIsnAndSasAreOn() {
        // The main screen starts ServiceMonitor only when "isn" and "sas" are both on.
        prefs().putBoolean("isn", true).putBoolean("sas", true).commit();
        open(new Intent(Intent.ACTION_MAIN));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceMonitor.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void mainScreenLeavesTheServiceAloneOtherwise() {
        prefs().putBoolean("isn", true).putBoolean("sas", false).commit();
        open(new Intent(Intent.ACTION_MAIN));
        assertNull(shadowOf(app).getNextStartedService());

        prefs().putBoolean("sas", true).commit();
        // Intercept mode starts nothing, even with both settings on.
        open(new Intent(INTERCEPT));
        assertNull(shadowOf(app).getNextStartedService());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ServiceMonitor.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Reports ServiceMonitor as already running. The activity is then expected to set
        // serviceRunning and not start it again.
        shadowOf(am).setServices(Collections.singletonList(running));
        EasyRecognizer activity = open(new Intent(Intent.ACTION_MAIN));
        assertTrue(activity.serviceRunning);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
