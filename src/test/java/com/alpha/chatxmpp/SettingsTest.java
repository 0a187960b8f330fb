/*
 * Tests the user's own profile and the settings screen against the local server: the status and
 * its message, turning notifications off, the link preferences, logging out, and the keep-alive
 * that restores a dropped connection. The keep-alive is a periodic task on GcmNetworkManager that
 * starts GcmService from the main looper, so the tests move the looper's clock and read the list
 * of started services to see whether it fired. setUp resets the app and empties the rosters, since
 * one test has bob add alice.
 */
package com.alpha.chatxmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Own profile, settings, keeping the connection. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
		Host.clearRosters();
	}

	static Preference pref(SettingActivity s, String key) {
		// The preferences live in a PreferenceFragment placed in the activity's content view.
		return ((PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
	}

	static void click(Preference p) {
		// Calls the preference's click listener directly, as a tap would.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	/** The next start of GcmService; Robolectric lists the binds of CBService among the starts. */
	static Intent nextGcmStart() {
		Intent i;
		// Each call takes one entry off the started list, so skipped entries are gone and a later
		// call sees only newer starts; null means no start of GcmService was left.
		while ((i = shadowOf(Host.app()).getNextStartedService()) != null)
			if (i.getComponent().getClassName().equals(GcmService.class.getName()))
				return i;
		return null;
	}

	SettingActivity openSettings(CBContactList list) {
		// This menu item is the one that opens the settings screen.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sound_onof));
		return Host.next(SettingActivity.class);
	}

	@Test
	public void awayStatusShowsAtTopSurvivesRestartAndReachesContact() throws Exception {
		CBContactList list = Host.login("alice");
		XMPPConnection bob = Host.other("bob");
		// Bob asks for alice's presence, so he can see her away mode and message later.
		bob.getRoster().createEntry("alice@localhost", null, null);
		list.ownAvatar.performClick();
		ProfileEdit edit = Host.next(ProfileEdit.class);
		((Spinner) edit.findViewById(R.id.spStatus)).setSelection(CBContactList.STATUS_AWAY);
		((EditText) edit.findViewById(R.id.etStatusMsg)).setText("busy day");
		edit.findViewById(R.id.butSave).performClick();
		// Pausing and resuming makes the contact list show the status again.
		Host.controllers.get(list).pause().resume();
		Host.waitFor(() -> "busy day".equals(((TextView) list.findViewById(R.id.tvMyStatus)).getText().toString()));
		assertEquals(R.drawable.presence_away_small,
				shadowOf(((ImageView) list.findViewById(R.id.ivMyStatus)).getDrawable()).getCreatedFromResId());
		Host.waitFor(() -> {
			Presence p = bob.getRoster().getPresence("alice@localhost");
			return p.getMode() == Presence.Mode.away && "busy day".equals(p.getStatus());
		});
		bob.disconnect();

		// Overwriting the static status and reloading it checks that the away status and its
		// message were stored, not only held in memory.
		CBContactList.CURR_STATUS = CBContactList.STATUS_AVAILABLE;
		CBContactList.statusMesage = "";
		((CBApplication) Host.app()).loadStatus();
		assertEquals(CBContactList.STATUS_AWAY, CBContactList.CURR_STATUS);
		assertEquals("busy day", CBContactList.statusMesage);
	}

	@Test
	public void notificationOffShowsNoNotification() throws Exception {
		CBContactList list = Host.login("alice");
		SettingActivity s = openSettings(list);
		((CheckBoxPreference) pref(s, "notification")).setChecked(false);
		// Both screens are stopped, so the message arrives with no screen of the app in front.
		Host.controllers.get(s).pause().stop();
		Host.controllers.get(list).pause().stop();
		XMPPConnection bob = Host.other("bob", "Smack");
		Message m = new Message("alice@localhost/Smack", Message.Type.chat);
		m.setBody("quiet");
		bob.sendPacket(m);
		// Its arrival in the history shows the message reached the app before the notifications
		// are counted.
		Host.waitFor(() -> HistoryDS.getChats("bob").size() == 1);
		bob.disconnect();
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void linksOpenTheirScreens() throws Exception {
		SettingActivity s = Host.launch(SettingActivity.class, null);
		click(pref(s, "privacy"));
		assertEquals("Privacy Policy", Host.next(Policy.class).getTitle().toString());
		click(pref(s, "share"));
		// Share opens a chooser, rate opens the market link for the app's package, and the
		// notification entry opens the system's channel settings.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(s).getNextStartedActivity().getAction());
		click(pref(s, "rate"));
		assertEquals("market://details?id=com.alpha.chatxmpp", shadowOf(s).getNextStartedActivity().getDataString());
		click(pref(s, "notificationSet"));
		assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
	}

	@Test
	public void logOutReturnsToLoginWithPasswordClearedAndStopsKeepAlive() throws Exception {
		CBContactList list = Host.login("alice");
		SettingActivity s = openSettings(list);
		click(pref(s, "logout"));
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// Robolectric does not deliver the result, so it is handed to the contact list, which then
		// opens the login screen.
		shadowOf(list).receiveResult(s.getIntent(), Activity.RESULT_OK, shadowOf(s).getResultIntent());
		LoginActivity login = Host.next(LoginActivity.class);
		assertEquals("", ((EditText) login.findViewById(R.id.textpw)).getText().toString());
		assertEquals("alice", ((EditText) login.findViewById(R.id.textuname)).getText().toString());
		Host.waitFor(() -> !ConnectionHandler.getInstance(list).isConnected());
		// A minute of looper time lets any keep-alive still scheduled fire, so finding no start of
		// GcmService shows that log-out cancelled it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertNull(nextGcmStart());
	}

	@Test
	public void logOutPressedBeforeTheServiceIsBoundClosesTheConnection() throws Exception {
		CBContactList list = Host.login("alice");
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).create().start().resume().get();
		// Runs the pending fragment transaction so that pref can find the logout preference.
		s.getFragmentManager().executePendingTransactions();
		click(pref(s, "logout"));
		Host.waitFor(() -> !ConnectionHandler.getInstance(list).isConnected());
	}

	@Test
	public void keepAliveReconnectsADroppedConnection() throws Exception {
		CBContactList list = Host.login("alice");
		ConnectionHandler handler = ConnectionHandler.getInstance(list);
		handler.connection.disconnect();
		assertFalse(handler.isConnected());
		// Thirty seconds of looper time lets the periodic keep-alive fire and record its start of
		// GcmService.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Intent i = nextGcmStart();
		// Robolectric only records the start, so the service is built and started here with the
		// recorded intent, which carries the task's tag.
		Robolectric.buildService(GcmService.class, i).create().startCommand(0, 1);
		Host.waitFor(() -> handler.isConnected());
	}
}
