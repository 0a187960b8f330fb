package com.alpha.chatxmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part that Robolectric leaves to its caller: binding CBService for real, launching the
 * activities the app starts, letting the main looper run while the XMPP server answers, and
 * clearing the app's static state between tests. Accounts alice, bob and carol (password
 * user + "pw") are made by server/start.sh.
 */
class Host {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Resets the app's static state between tests, then binds CBService. */
	static void start() throws Exception {
		// A busy machine can keep the server's replies longer than the app's 15 s.
		SmackConfiguration.setPacketReplyTimeout(60000);
		Field f = ConnectionHandler.class.getDeclaredField("connectionHandler");
		f.setAccessible(true);
		ConnectionHandler old = (ConnectionHandler) f.get(null);
		if (old != null && old.connection != null) {
			old.connection.removeConnectionListener(old);
			old.connection.disconnect();
		}
		f.set(null, null);
		reset(HistoryDS.class, "db");
		controllers.clear();
		CBApplication.conChats.clear();
		CBApplication.chats.clear();
		CBApplication.msgCount.clear();
		CBApplication.roomMsg.clear();
		CBApplication.roomUsers.clear();
		CacheData.deleteAvaters();
		CBContactList.CURR_STATUS = 3;
		CBContactList.statusMesage = "";
		Main.CURR_ROOM = null;
		new HistoryDS(app()).open();
		bindService();
	}

	/** What a device does and Robolectric does not: bindService reaches a real CBService, the sound plays. */
	static void bindService() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
				"android.resource://com.alpha.chatxmpp/" + R.raw.chat_sound), new ShadowMediaPlayer.MediaInfo());
		CBService service = Robolectric.buildService(CBService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), CBService.class),
				service.onBind(null));
	}

	static void reset(Class<?> c, String field) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	static <T extends Activity> T launch(Class<T> c, Intent i) {
		ActivityController<T> controller = Robolectric.buildActivity(c, i).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** Launches the next activity the app started, which must be of class c. */
	static <T extends Activity> T next(Class<T> c) {
		Intent i = waitFor(() -> shadowOf(app()).getNextStartedActivity());
		assertEquals(c.getName(), i.getComponent().getClassName());
		return launch(c, i);
	}

	/**
	 * Runs the main looper until cond gives a value that is not null or false, for 60 s at most.
	 * The looper's clock moves 40 ms a step while at least 50 ms pass for real, so that a delayed
	 * task never runs before the real time (System.currentTimeMillis) it was meant for, as on a
	 * device: CBContactList.refreshRoster drops calls until that time.
	 */
	static <T> T waitFor(Callable<T> cond) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			try {
				T v = cond.call();
				if (v != null && !Boolean.FALSE.equals(v))
					return v;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError(e);
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			sleep(50);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	static LoginActivity fillLogin(String user, String pw) {
		return fill(launch(LoginActivity.class, null), user, pw);
	}

	static LoginActivity fill(LoginActivity a, String user, String pw) {
		((android.widget.RadioButton) a.findViewById(R.id.rbOther)).setChecked(true);
		((EditText) a.findViewById(R.id.textuname)).setText(user);
		((EditText) a.findViewById(R.id.textpw)).setText(pw);
		((EditText) a.findViewById(R.id.textServer)).setText("localhost");
		((EditText) a.findViewById(R.id.texService)).setText("localhost");
		return a;
	}

	/** Logs in through the login screen and returns the contact list it opens. */
	static CBContactList login(String user) {
		fillLogin(user, user + "pw").findViewById(R.id.butlogin).performClick();
		CBContactList list = next(CBContactList.class);
		waitFor(() -> list.con_list != null && list.isConnected());
		return list;
	}

	/** Empties the rosters of the test accounts, which the server keeps from test to test. */
	static void clearRosters() throws Exception {
		for (String user : new String[] { "alice", "bob", "carol" }) {
			XMPPConnection c = other(user);
			for (RosterEntry e : c.getRoster().getEntries())
				c.getRoster().removeEntry(e);
			c.disconnect();
		}
	}

	/** Another client of the local server, outside the app, with the resource "other". */
	static XMPPConnection other(String user) throws Exception {
		return other(user, "other");
	}

	static XMPPConnection other(String user, String resource) throws Exception {
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("localhost", 5222, "localhost"));
		c.connect();
		c.login(user, user + "pw", resource);
		assertNotNull(c.getUser());
		return c;
	}
}
