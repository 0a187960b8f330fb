/*
 * Shows the app's settings as a preference fragment inside this activity and routes each
 * preference click to an activity method: share a store link, open the store, open the system
 * notification settings, log out, or show the privacy screen. The fragment loads one of two
 * preference resources depending on API level. From onResume to onPause the activity binds to
 * CBService, and the inner connection keeps the binder and the bound flag up to date. On stop, the
 * sound, notification and vibration preferences are copied into static fields on CBApplication.
 * Logging out clears the saved login state and returns a result that tells the caller about the
 * logout.
 */
package com.alpha.chatxmpp;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

public class SettingActivity extends PreferenceActivity {
    /**
     * Set when the service connects and reset to null when it disconnects.
     */
    private CBService.MyBinder binder;
    /**
     * Taken from bindService's return value in onResume and also set by the connection callbacks;
     * onPause unbinds only while it is true.
     */
    private boolean mBinded;
    private final ServiceConnection mServConn = new CBServiceConnection();

    public SettingActivity() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // replace, not add, so a re-run of onCreate leaves a single fragment in the content view
        // instead of stacking a second one.
        this.getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingActivity.PrefsFragment()).commit();
        this.setTitle("Settings");
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Up just finishes this screen, and returning true marks the item as consumed.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends plain text through a chooser, so the user always picks the target app; the link is
     * built from this app's package name.
     */
    void share() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Download App From Google Play");
        String downUrl = "https://play.google.com/store/apps/details?id=" + this.getPackageName();
        sendIntent.putExtra(Intent.EXTRA_TEXT, downUrl);
        this.startActivity(Intent.createChooser(sendIntent, "Share This App"));
    }

    /**
     * The market: URI needs an installed app that handles it, so ActivityNotFoundException is
     * caught and shown as a toast.
     */
    void showMore() {
        Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        try {
            this.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Unable to find market app", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Opens the system page for a single notification channel, chosen by the channel id held on
     * CBApplication; these Settings constants need API 26, and the fragment only wires this entry
     * on 26 and above.
     */
    void showSettings() {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);

        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, ((CBApplication)getApplication()).channelId);

        startActivity(intent);
    }

    /**
     * Same store fallback as showMore, but it opens this package's own listing.
     */
    void openRating() {
        Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        try {
            this.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Unable to find market app", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The connection close and avatar deletion run on a new thread so they do not block the UI
     * thread; the thread is not joined, so the rest of this method and the result run while it may
     * still be working.
     */
    void logOut() {
        GcmService.cancelAll(this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectionHandler.getInstance(SettingActivity.this).closeConnection();
                CacheData.deleteAvaters();
            }
        }).start();

        ConnectionHandler.getInstance(this).isLoggedIn = false;
        // commit writes synchronously, so isLoggedIn=false and the removed "pw" entry are stored
        // before the activity finishes.
        SharedPreferences.Editor editor = this.getSharedPreferences("savedValues", MODE_PRIVATE).edit();
        editor.putBoolean("isLoggedIn", false);
        editor.remove("pw");
        editor.commit();
        loggedOut();
    }

    /**
     * Returns RESULT_OK with the "isLogedOut" extra set to true, for a caller that started this
     * screen for a result.
     */
    void loggedOut() {
        Intent result = new Intent();
        result.putExtra("isLogedOut", true);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Reads the default preferences, where the fragment stores its values; when a key is absent
     * the defaults are sound on, notifications on and vibration off.
     */
    public void loadSettings() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        CBApplication.soundEnabled = sp.getBoolean("sound", true);
        CBApplication.notificationEnabled = sp.getBoolean("notification", true);
        CBApplication.vibrateEnabled = sp.getBoolean("vibration", false);
    }

    void showPrivacy() {
        startActivity(new Intent(this, Policy.class));
    }

    protected void onStop() {
        Log.i("SettingActivity", "SETTINGS stoped");
        super.onStop();
        // Runs when the screen leaves view, so changes made here reach the static flags.
        this.loadSettings();
    }

    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, CBService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; binding again on each resume
        // pairs with the unbind in onPause.
        this.mBinded = this.bindService(intent, this.mServConn, BIND_AUTO_CREATE);
    }

    protected void onPause() {
        super.onPause();
        if (this.mBinded) {
            this.unbindService(this.mServConn);
        }

    }

    private class CBServiceConnection implements ServiceConnection {
        private CBServiceConnection() {
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            SettingActivity.this.binder = (CBService.MyBinder) service;
            SettingActivity.this.mBinded = true;
        }

        public void onServiceDisconnected(ComponentName name) {
            SettingActivity.this.binder = null;
            SettingActivity.this.mBinded = false;
        }
    }

    public static class PrefsFragment extends PreferenceFragment {

        public PrefsFragment() {

        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Only the API 26+ resource is expected to contain "notificationSet". The keys looked
            // up after this branch must exist in both resources, because findPreference returns
            // null for a missing key.
            if(Build.VERSION.SDK_INT>=26){
                addPreferencesFromResource(R.xml.settings_o);
                this.findPreference("notificationSet").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // Any exception from the cast or the call is dropped, so a click never
                        // takes down the screen.
                        try {
                            ((SettingActivity) PrefsFragment.this.getActivity()).showSettings();
                        } catch (Exception e) {
                        }

                        // true tells the framework the click was handled.
                        return true;
                    }
                });
            }
            else addPreferencesFromResource(R.xml.settings);
            this.findPreference("more").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        ((SettingActivity) PrefsFragment.this.getActivity()).showMore();
                    } catch (Exception e) {
                    }

                    return true;
                }
            });
            this.findPreference("rate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        ((SettingActivity) PrefsFragment.this.getActivity()).openRating();
                    } catch (Exception e) {
                    }

                    return true;
                }
            });
            this.findPreference("share").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        ((SettingActivity) PrefsFragment.this.getActivity()).share();
                    } catch (Exception e) {
                    }

                    return true;
                }
            });
            this.findPreference("logout").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        ((SettingActivity) PrefsFragment.this.getActivity()).logOut();
                    } catch (Exception e) {
                    }

                    return true;
                }
            });
            this.findPreference("privacy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        ((SettingActivity) PrefsFragment.this.getActivity()).showPrivacy();
                    } catch (Exception e) {
                    }

                    return true;
                }
            });
        }
    }
}
