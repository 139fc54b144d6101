/*
 * Shows the settings screen from R.xml.pref, puts the app version into the ps_ver summary, and
 * reacts to setting changes while in the foreground. The change listener is registered in onResume
 * and removed in onPause, so edits made while the screen is paused go unhandled here. Changes to
 * isn and ini start or stop ServiceMonitor through ServiceStarter. Turning on isn or ibe shows a
 * message.
 */
package jp.ne.dorratix.freewing.EasyRecognizer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import app.service.ServiceStarter;

public class MyPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	  @SuppressWarnings("deprecation")
	@Override
	public final void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.pref);
	    String ver;
	    try
	    {
	      ver = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
	    }
	    catch(Exception e )
	    {
	      // If the package-info lookup throws, the summary shows err in place of the version.
	      ver = "err";
	    }
	    Preference pref = getPreferenceScreen().findPreference("ps_ver");
        pref.setSummary(String.format(getString(R.string.fw_copyright), ver));
	  }
	
	@SuppressWarnings("deprecation")
	@Override
	public final void onPause() {
		super.onPause();
		PreferenceScreen pscr = getPreferenceScreen();
		SharedPreferences shprf = pscr.getSharedPreferences();
		// Pairs with the registration in onResume, so a paused screen gets no callbacks.
		shprf.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void onResume() {
		super.onResume();
		PreferenceScreen pscr = getPreferenceScreen();
		SharedPreferences shprf = pscr.getSharedPreferences();
		shprf.registerOnSharedPreferenceChangeListener(this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void onSharedPreferenceChanged(SharedPreferences shprf, String key) {
		if(key.equals("isn")){
			PreferenceScreen pscr = getPreferenceScreen();
			CheckBoxPreference chkpref = (CheckBoxPreference)pscr.findPreference(key);
			// The on-screen checkbox already holds the new value, so checked means the setting was
			// just turned on.
			if(chkpref.isChecked()){
        ServiceStarter.startServiceCompat(MyPreferenceActivity.this, new Intent(MyPreferenceActivity.this, ServiceMonitor.class));
				Toast.makeText(getApplicationContext(), R.string.grantn, Toast.LENGTH_SHORT).show();
			}else{
				stopService(new Intent(MyPreferenceActivity.this, ServiceMonitor.class));
			}
		}
		// Any change to ini stops the service and, while isn is on, starts it again, whatever the new value.
		if(key.equals("ini")){
				stopService(new Intent(MyPreferenceActivity.this, ServiceMonitor.class));
				if(shprf.getBoolean("isn", false)){
        ServiceStarter.startServiceCompat(MyPreferenceActivity.this, new Intent(MyPreferenceActivity.this, ServiceMonitor.class));
				}
		}
		// A change to ibe only shows a message when it is turned on; nothing else here acts on it.
		if(key.equals("ibe")){
			PreferenceScreen pscr = getPreferenceScreen();
			CheckBoxPreference chkpref = (CheckBoxPreference)pscr.findPreference(key);
			if(chkpref.isChecked()){
				Toast.makeText(getApplicationContext(), R.string.grant, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
