/*
 * Runs the login screen of a chat client. It fills its fields from the "savedValues" preferences,
 * then on login validates and trims the input, maps server and service onto the static settings in
 * CBApplication, saves them back, and starts connecting through the CBService binder or directly
 * through ConnectionHandler. The outcome arrives as a "CONNECTED" broadcast, which either opens
 * CBContactList or shows an error dialog. The receiver and the service binding are held only
 * between onResume and onPause. Once the service connects with a binder that is not cancelled, an
 * automatic login is retried if the saved flag says the user was logged in.
 */
package com.alpha.chatxmpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Locale;

public class LoginActivity extends Activity implements View.OnClickListener {
	AdView adView;
	static final String TAG = "ActivityLogin";
	private static final int CREATE_ACCOUNT = 101;
	/**
	 * Set from the bindService result or from the connection callbacks; onPause unbinds only when
	 * this is true.
	 */
	private boolean mBinded = false;

	ProgressDialog dialog;

	AlertDialog loginErrorDlg;

	private final ServiceConnection mServConn = new CBServiceConnection();
	private CBService.MyBinder binder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An already logged-in session in the ConnectionHandler singleton skips this screen and
		// goes straight to the contact list.
		boolean isLoggedIn = ConnectionHandler.getInstance(this).isLoggedIn;

		if (isLoggedIn) {
			Intent i = new Intent(LoginActivity.this, CBContactList.class);
			startActivity(i);
			finish();
		}

		setContentView(R.layout.login_activity);

		setTitle(R.string.login_dlg_title);
		// The title background is tinted only when the window exposes the platform title view.
		View titleView = getWindow().findViewById(android.R.id.title);
		if (titleView != null) {
			View parentView = (View) titleView.getParent();
			parentView.setBackgroundResource(R.drawable.gradient);
		}

		Button butLogin = (Button) findViewById(R.id.butlogin);
		butLogin.setOnClickListener(this);

		setFields();

		RadioGroup rg = (RadioGroup) findViewById(R.id.radioType);
		// Checking rbGtalk locks server and service to fixed values. Any other choice unlocks them
		// and restores the last saved values, falling back to the same fixed values as defaults.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				if (checkedId == R.id.rbGtalk) {
					((TextView) findViewById(R.id.textServer)).setEnabled(false);
					((TextView) findViewById(R.id.texService)).setEnabled(false);

					((TextView) findViewById(R.id.textServer)).setText("talk.google.com");
					((TextView) findViewById(R.id.texService)).setText("gmail.com");
				} else {
					((TextView) findViewById(R.id.textServer)).setEnabled(true);
					((TextView) findViewById(R.id.texService)).setEnabled(true);

					SharedPreferences preferences = getSharedPreferences("savedValues", MODE_PRIVATE);

					((TextView) findViewById(R.id.textServer)).setText(preferences.getString("server",
							"talk.google.com"));
					((TextView) findViewById(R.id.texService)).setText(preferences.getString("service", "gmail.com"));
				}
			}
		});

		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		loadAd();
	}

	void loadAd() {

		adView = (AdView) findViewById(R.id.adLogin);

		// Requests from the two configured test devices receive test ads.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(getString(R.string.test_device))
				.addTestDevice(getString(R.string.test_device1)).build();
		adView.loadAd(adRequest);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}
	}

	/**
	 * Automatic login runs only when preferences record a previous login and the singleton is not
	 * logged in now, so a repeated service connection does not reconnect a live session.
	 */
	void checkIsLoggedIn() {
		SharedPreferences preferences = getSharedPreferences("savedValues", MODE_PRIVATE);
		boolean isLoggedIn = preferences.getBoolean("isLoggedIn", false);

		if (isLoggedIn && !ConnectionHandler.getInstance(this).isLoggedIn) {
			login();
		}
	}

	/**
	 * On first run, isGtalk defaults to true, so rbGtalk is checked and the server and service
	 * fields are disabled. The password field is empty whenever it was not remembered.
	 */
	void setFields() {
		SharedPreferences preferences = getSharedPreferences("savedValues", MODE_PRIVATE);
		String uname = preferences.getString("uname", "");
		((TextView) findViewById(R.id.textuname)).setText(uname);
		String pw = preferences.getString("pw", "");
		((TextView) findViewById(R.id.textServer)).setText(preferences.getString("server", "talk.google.com"));
		((TextView) findViewById(R.id.texService)).setText(preferences.getString("service", "gmail.com"));
		((TextView) findViewById(R.id.textpw)).setText(pw);
		((CheckBox) findViewById(R.id.cbRemPv)).setChecked(preferences.getBoolean("cbRemChecked", true));
		((RadioButton) findViewById(R.id.rbGtalk)).setChecked(preferences.getBoolean("isGtalk", true));
		((RadioButton) findViewById(R.id.rbOther)).setChecked(!preferences.getBoolean("isGtalk", true));
		((TextView) findViewById(R.id.textServer))
				.setEnabled(!preferences.getBoolean("isGtalk", true));
		((TextView) findViewById(R.id.texService))
				.setEnabled(!preferences.getBoolean("isGtalk", true));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is created once and re-registered on every resume.
		if (connectionReceiver == null)
			connectionReceiver = new CBServiceReceiver();
		registerReceiver(connectionReceiver, new IntentFilter("CONNECTED"));
		mBinded = bindService(new Intent(this, CBService.class), mServConn,
				Context.BIND_AUTO_CREATE);
		if (adView != null) {
			adView.resume();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mBinded) {
			unbindService(mServConn);
		}
		if (connectionReceiver != null)
			unregisterReceiver(connectionReceiver);
		if (adView != null) {
			adView.pause();
		}
	}

	private class CBServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// A cancelled binder suppresses the automatic login.
			binder = (CBService.MyBinder) service;
			mBinded = true;

			if (!binder.isCancelled())
				checkIsLoggedIn();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			binder = null;
			mBinded = false;
			Log.i(TAG, "Service disconnected");
		}

	}

	private class CBServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("CONNECTED")) {

				boolean isConnected = intent
						.getBooleanExtra("isConnected", false);
				if (isConnected) {
					// uname here is the value login() stored, already trimmed and without any '@'
					// suffix.
					Toast.makeText(LoginActivity.this, "Logged In As " + uname,
							Toast.LENGTH_LONG).show();
					dismissDialog();
					loginSuccess();
				} else {
					// A failure is ignored when there is no binder or the attempt was cancelled,
					// so cancelling from the progress dialog shows no error.
					if (binder == null || binder.isCancelled())
						return;
					dismissDialog();
					showloginError();
				}
			}
		}

	}

	private CBServiceReceiver connectionReceiver;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from account creation reloads the fields from preferences and logs in at once.
		if (requestCode == CREATE_ACCOUNT && resultCode == RESULT_OK) {
			boolean isCreated = data.getBooleanExtra("isCreated", false);
			if (isCreated) {
				Toast.makeText(LoginActivity.this, "New account created",
						Toast.LENGTH_SHORT).show();
				setFields();
				login();
			}
		}
	}

	@Override
	public void onClick(View v) {

		login();

	}

	String uname = null;
	String pw = null;

	String server;
	String service;

	/**
	 * The network check runs first. isFieldsValid then also copies the four fields into uname, pw,
	 * server and service, which every later step uses.
	 */
	void login() {
		if (!isNetworkAvailable(this)) {
			Toast.makeText(LoginActivity.this, "No Network Connection Available!",
					Toast.LENGTH_SHORT).show();
		} else if (!isFieldsValid()) {
			Toast.makeText(LoginActivity.this, "Enter Username And Password",
					Toast.LENGTH_SHORT).show();
		} else {

			if (uname.indexOf('@') > 0) {
				uname = uname.substring(0, uname.indexOf('@'));
			}
			uname = uname.trim();
			service = service.trim();
			server = server.trim();
			showConnectingDialog();
			// setConfig must run before saveLogIn, because saveLogIn stores CBApplication.isGoogle
			// as "isGtalk".
			setConfig();
			saveLogIn();
			doConnecting();
		}
	}

	void setConfig() {
		// Matches on server and service concatenated and lowercased, and the first keyword is
		// checked before "google". For example, "talk.google.com" + "gmail.com" takes the Google
		// branch with fixed host and service values; input matching neither keyword is used as
		// typed.
		if ((server + service).toLowerCase(Locale.US).indexOf("nimbuzz") >= 0) {
			CBApplication.HOST = "openfire.nimbuzz.com";
			CBApplication.SERVICE = "nimbuzz.com";
			CBApplication.isGoogle = false;
			CBApplication.isNimbuzz = true;
		} else if ((server + service).toLowerCase(Locale.US).indexOf("google") >= 0) {
			CBApplication.HOST = "talk.google.com";
			CBApplication.SERVICE = "gmail.com";
			CBApplication.isGoogle = true;
			CBApplication.isNimbuzz = false;
		} else {
			CBApplication.HOST = server;
			CBApplication.SERVICE = service;
			CBApplication.isGoogle = false;
			CBApplication.isNimbuzz = false;
		}
	}

	void showConnectingDialog() {
		dialog = new ProgressDialog(this);
		dialog.setMessage("Loggin in ...");
		// Back does not close the dialog; only Cancel does, and it also cancels the attempt.
		dialog.setCancelable(false);
		// Cancel sets ConnectionHandler's isCancelled flag, which the binder's isCancelled check
		// later reflects in the receiver and in the service connection.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ConnectionHandler.getInstance(LoginActivity.this).isCancelled = true;
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	void doConnecting() {
		try {
			// A null binder means the service is not bound yet. The bind is requested and the
			// connection is started straight away through the singleton, without waiting for the
			// binder.
			if (binder == null) {
				Log.i(TAG, "starting service");
				sendBindReq();
				// The binder comes later; it would hand the same call to ConnectionHandler.
				ConnectionHandler.getInstance(this).connectAsync(uname, pw);
			} else {
				binder.connect(uname, pw);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when an active network exists and is connected; a null NetworkInfo counts
	 * as no network.
	 */
	public static boolean isNetworkAvailable(final Context context) {
		final ConnectivityManager connectivityManager = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		final NetworkInfo networkInfo = connectivityManager
				.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	void sendBindReq() {

		bindService(new Intent(this, CBService.class), mServConn,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * The password is stored only while the remember checkbox is checked, otherwise it is
	 * overwritten with an empty string. commit writes synchronously before the connection starts.
	 */
	void saveLogIn() {
		CheckBox cb = (CheckBox) findViewById(R.id.cbRemPv);
		SharedPreferences preferences = getSharedPreferences("savedValues", MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("uname", uname);

		if (cb.isChecked()) {
			editor.putString("pw", pw);
		} else {
			editor.putString("pw", "");
		}
		editor.putString("server", server);
		editor.putString("service", service);
		editor.putBoolean("cbRemChecked", cb.isChecked());
		editor.putBoolean("isGtalk", CBApplication.isGoogle);

		editor.commit();
	}

	String getFieldContent(EditText et) {
		return et.getText().toString();
	}

	boolean isFieldsValid() {
		uname = getFieldContent((EditText) findViewById(R.id.textuname));
		pw = getFieldContent((EditText) findViewById(R.id.textpw));
		server = getFieldContent((EditText) findViewById(R.id.textServer));
		service = getFieldContent((EditText) findViewById(R.id.texService));

		return isValid(uname) && isValid(pw) && isValid(server)
				&& isValid(service);
	}

	/**
	 * Both null and zero-length strings count as invalid.
	 */
	boolean isValid(String resource) {
		return !TextUtils.isEmpty(resource);
	}

	void loginSuccess() {
		Intent i = new Intent(LoginActivity.this, CBContactList.class);
		startActivity(i);
		finish();
	}

	/**
	 * The message text depends on the Google flag. An autolink mask of -1 turns on every link
	 * kind, and LinkMovementMethod makes those links clickable inside the dialog.
	 */
	void showloginError() {
		SpannableString s = new SpannableString(
				CBApplication.isGoogle ? getString(R.string.login_failed_message_gtalk)
						: getString(R.string.login_failed_message_other));
		TextView tv = new TextView(this);
		tv.setAutoLinkMask(-1);
		tv.setText(s);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(tv)
				.setCancelable(true)
				.setTitle("Login Failed!")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		loginErrorDlg = builder.create();

		loginErrorDlg.show();
	}

	/**
	 * Any exception from dismiss is swallowed, so the broadcast handler continues even if the
	 * progress dialog cannot be dismissed.
	 */
	void dismissDialog() {
		try {
			if (dialog != null)
				dialog.dismiss();
		} catch (Exception e) {

		}
	}
}
