/*
 * Shows the launcher screen, whose buttons start platform speech recognition in Japanese, Chinese,
 * English or the recognizer's default language. Recognized phrases come back through
 * onActivityResult, optionally lose their spaces, and are listed in a dialog whose taps go to
 * ResultClickListener. That listener reads interceptMode and handler from this activity. When
 * launched with the intercept action, the screen hides its menu and search toggle so the chosen
 * text is returned to the caller. onCreate also starts ServiceMonitor when its settings ask for it
 * and it is not already running.
 */
package jp.ne.dorratix.freewing.EasyRecognizer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.service.ServiceStarter;

import app.dialog.ResultClickListener;

import java.util.ArrayList;
import java.util.List;

public class EasyRecognizer extends Activity {
    /**
     * Set in onCreate when ServiceMonitor appears among the running services; it prevents a second
     * start.
     */
    public boolean serviceRunning = false;
    /**
     * Read by ResultClickListener to return the text instead of searching.
     */
    public boolean interceptMode = false;
    public boolean monitorEnabled = false;
    /**
     * Created on the activity's thread; ResultClickListener posts the delayed finish to it.
     */
    public final Handler handler = new Handler();

    /**
     * Finish delay in milliseconds when no longer wait is chosen.
     */
    public static final int DEFAULT_FINISH_DELAY = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        monitorEnabled = prefs.getBoolean("isn", false);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        Button bt;
        bt = findViewById(R.id.bt1);
        bt.setOnClickListener(v -> startRecognition(EasyRecognizer.this, "ja-JP"));
        bt = findViewById(R.id.bt2);
        bt.setOnClickListener(v -> startRecognition(EasyRecognizer.this, "zh-CN"));
        bt = findViewById(R.id.bt3);
        bt.setOnClickListener(v -> startRecognition(EasyRecognizer.this, "en-US"));
        bt = findViewById(R.id.bt0);
        // Passing null leaves out EXTRA_LANGUAGE, so the recognizer uses its default language.
        bt.setOnClickListener(v -> startRecognition(EasyRecognizer.this, null));
        bt = findViewById(R.id.btc);
        bt.setOnClickListener(v -> finish());

        View menu = findViewById(R.id.menu_button);
        menu.setOnClickListener(v -> startActivity(new Intent(EasyRecognizer.this, MyPreferenceActivity.class)));
        Intent intent = getIntent();
        String action = intent.getAction(); //start with Simeji soft keyboard
        // This action marks a caller that expects the chosen text back under replace_key.
        if (action != null && "com.adamrocker.android.simeji.ACTION_INTERCEPT".equals(action)) {
            intent.getStringExtra("replace_key");
            interceptMode = true;
            menu.setVisibility(View.GONE);
            bt = findViewById(R.id.btm);
            bt.setVisibility(View.GONE);
        }

        ActivityManager actmng = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the platform reports; the loop stops at
        // the first class-name match.
        List<ActivityManager.RunningServiceInfo> service_list = actmng.getRunningServices(Integer.MAX_VALUE);
        String my_service = ServiceMonitor.class.getName();

        for (ActivityManager.RunningServiceInfo info : service_list) {
            if (my_service.equals(info.service.getClassName())) {
                serviceRunning = true;
                break;
            }
        }
        // The service starts only when all four hold: it is not already running, isn is on, the
        // screen is not in intercept mode, and sas is on. Both settings default to false.
        if (!serviceRunning && monitorEnabled && !interceptMode && prefs.getBoolean("sas", false)) {
            ServiceStarter.startServiceCompat(getApplicationContext(), new Intent(getApplicationContext(), ServiceMonitor.class));
        }
    }

    public static void startRecognition(EasyRecognizer recognizer, String lang) {
        String lang_mod;
        // The request code carries the toggle state to onActivityResult: 123 for free-form and 124
        // for web search, which becomes openInBrowser there.
        int request_code = 123;
        lang_mod = RecognizerIntent.LANGUAGE_MODEL_FREE_FORM;
        boolean tgl = ((ToggleButton) recognizer.findViewById(R.id.btm)).isChecked();
        if (tgl) {
            lang_mod = RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH;
            request_code = 124;
        }
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, lang_mod);
            if (lang != null) {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                        recognizer.getApplicationContext());
                // the setting, on by default, tells the recognizer to mask offensive words
                intent.putExtra(RecognizerIntent.EXTRA_MASK_OFFENSIVE_WORDS, prefs.getBoolean("offensive", true));
            }
            recognizer.startActivityForResult(intent, request_code);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(recognizer, R.string.cant, Toast.LENGTH_LONG).show();
            recognizer.finish();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled results go only to the super call.
        if ((resultCode == RESULT_OK) && ((requestCode == 123) || (requestCode == 124))) {
            ArrayList<String> resultList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (resultList.size() > 0) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext());
                // blank defaults to on. Each phrase then loses every ASCII space, for example "new
                // york" becomes "newyork"; other whitespace stays.
                if (prefs.getBoolean("blank", true)) {
                    ArrayList<String> newRegList = new ArrayList<>();
                    for (String val : resultList) {
                        newRegList.add(val.replace(" ", ""));
                    }
                    resultList = newRegList;
                }
                boolean openInBrowser = requestCode == 124;
                ListView cListView = new ListView(this);
                cListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, resultList));
                cListView.setScrollingCacheEnabled(false);

                AlertDialog cDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.choice)
                        .setPositiveButton("Cancel", null)
                        .setView(cListView)
                        .create();
                // The listener gets the same list as the adapter, so the clicked position indexes
                // the text shown.
                cListView.setOnItemClickListener(new ResultClickListener(this,
                        cDialog, resultList, openInBrowser));

                cDialog.show();
            } else {
                Toast.makeText(this, R.string.notrc, Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_preferences) {
            startActivity(new Intent(this, MyPreferenceActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Returning true keeps the menu shown each time it opens.
        return true;
    }
}
