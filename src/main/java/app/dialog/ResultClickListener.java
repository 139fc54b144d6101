package app.dialog;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;

import jp.ne.dorratix.freewing.EasyRecognizer.EasyRecognizer;

/**
 * Handles a tap on a recognition result. It copies the text to the clipboard, then either returns
 * it to the caller or optionally opens a web search, and finishes the activity.
 */
public final class ResultClickListener implements AdapterView.OnItemClickListener {
    public final EasyRecognizer recognizer;
    public final AlertDialog dialog;
    public final ArrayList results;
    public final boolean openInBrowser;

    public ResultClickListener(EasyRecognizer recognizer,
                               AlertDialog dialog,
                               ArrayList results,
                               boolean openInBrowser) {
        this.recognizer = recognizer;
        this.dialog = dialog;
        this.results = results;
        this.openInBrowser = openInBrowser;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int id, long rowId) {
        dialog.dismiss();
        String resultString = results.get(id).toString();
        Toast.makeText(recognizer, resultString, Toast.LENGTH_SHORT).show();
        Context applicationContext = recognizer.getApplicationContext();
        String packageName = recognizer.getPackageName();
        ClipboardManager clipboard = (ClipboardManager) applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(packageName, resultString));
        }
        // In intercept mode the text goes back to the calling app under replace_key with result -1
        // (RESULT_OK), and no search runs.
        if (recognizer.interceptMode) {
            Intent intent = new Intent();
            intent.putExtra("replace_key", resultString);
            recognizer.setResult(-1, intent);
            recognizer.finish();
            return;
        }
        // 0 finishes at once. It becomes 6000 ms when the search is opened without a pinned
        // package.
        int delay = EasyRecognizer.DEFAULT_FLAG;
        if (openInBrowser) {
            try {
                // The query is URL-encoded as UTF-8, so "a b" becomes "a+b" and non-ASCII text is
                // percent-escaped.
                Uri uri = Uri.parse("https://www.google.co.jp/search?q=" + URLEncoder.encode(resultString, "UTF-8"));
                Intent intent2 = new Intent("android.intent.action.VIEW", uri);
                intent2.addFlags(268435456);
                android.content.pm.PackageManager packageManager = recognizer.getApplicationContext().getPackageManager();
                try {
                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(recognizer.getApplicationContext());
                    // The named package is pinned only when pref def is on and that package has a
                    // launch intent. Otherwise the plain VIEW intent is used and the delay becomes
                    // 6000 ms.
                    if (!Boolean.valueOf(defaultSharedPreferences.getBoolean("def", false)).booleanValue() || packageManager.getLaunchIntentForPackage("com.android.chrome") == null) {
                        delay = 6000;
                    } else {
                        intent2.setPackage("com.android.chrome");
                    }
                } catch (Exception e) {
                    // the search is skipped, the longer delay stays
                    delay = 6000;
                    // Rethrowing reaches the outer catch, so startActivity is not called.
                    throw e;
                }
                recognizer.startActivity(intent2);
            } catch (Exception e) {
                // the search is optional; the activity still finishes
            }
        }
        // Finishing is delayed only from API 31. Earlier versions finish immediately whatever the
        // delay is.
        if (Build.VERSION.SDK_INT >= 31) {
            recognizer.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recognizer.finish();
                }
            }, (long) delay);
        } else {
            recognizer.finish();
        }
    }
}
