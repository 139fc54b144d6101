/*
 * Handles a tap on one recognized phrase in the results dialog. It closes the dialog, shows the
 * text in a toast, and copies it to the clipboard with the package name as the label. In intercept
 * mode the text goes back to the caller. Otherwise, when the results came from the web-search
 * toggle, it opens a search for the text. It then finishes the activity, after a delay through the
 * activity's handler on API 31 and later.
 */
package app.dialog;

import android.app.Activity;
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

public final class ResultClickListener implements AdapterView.OnItemClickListener {
    public final EasyRecognizer recognizer;
    public final AlertDialog dialog;
    public final ArrayList<String> results;
    /**
     * True when the results came from request code 124, the web-search language model.
     */
    public final boolean openInBrowser;

    public ResultClickListener(EasyRecognizer recognizer,
                               AlertDialog dialog,
                               ArrayList<String> results,
                               boolean openInBrowser) {
        this.recognizer = recognizer;
        this.dialog = dialog;
        this.results = results;
        this.openInBrowser = openInBrowser;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        dialog.dismiss();
        String resultString = results.get(position);
        Toast.makeText(recognizer, resultString, Toast.LENGTH_SHORT).show();
        Context applicationContext = recognizer.getApplicationContext();
        String packageName = recognizer.getPackageName();
        ClipboardManager clipboard = (ClipboardManager) applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService may return null; the copy is then skipped but the rest still runs.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(packageName, resultString));
        }
        // In intercept mode the text goes back to the calling app under replace_key with RESULT_OK,
        // and no search runs.
        if (recognizer.interceptMode) {
            Intent intent = new Intent();
            intent.putExtra("replace_key", resultString);
            recognizer.setResult(Activity.RESULT_OK, intent);
            recognizer.finish();
            return;
        }
        // Stays 0 unless a search is opened and the pinned browser path is not taken; it only
        // matters on API 31 and later.
        int delay = EasyRecognizer.DEFAULT_FINISH_DELAY;
        if (openInBrowser) {
            try {
                // The phrase is URL-encoded as UTF-8, so spaces and non-ASCII characters survive
                // in the query; a space becomes +.
                Uri uri = Uri.parse("https://www.google.co.jp/search?q=" + URLEncoder.encode(resultString, "UTF-8"));
                Intent searchIntent = new Intent(Intent.ACTION_VIEW, uri);
                searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PackageManager packageManager = recognizer.getApplicationContext().getPackageManager();
                try {
                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(recognizer.getApplicationContext());
                    // The intent is pinned to com.android.chrome only when def is on and that
                    // package has a launch intent. Otherwise any handler of the view intent may
                    // open it and the finish waits 6000 ms. For example, def false gives delay
                    // 6000 and an unpinned intent.
                    if (!defaultSharedPreferences.getBoolean("def", false) || packageManager.getLaunchIntentForPackage("com.android.chrome") == null) {
                        delay = 6000;
                    } else {
                        searchIntent.setPackage("com.android.chrome");
                    }
                } catch (Exception e) {
                    // the search is skipped, the longer delay stays
                    delay = 6000;
                    throw e;
                }
                recognizer.startActivity(searchIntent);
            } catch (Exception e) {
                // the search is optional; the activity still finishes
            }
        }
        // Below API 31 the activity finishes at once and delay is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            recognizer.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recognizer.finish();
                }
            }, delay);
        } else {
            recognizer.finish();
        }
    }
}
