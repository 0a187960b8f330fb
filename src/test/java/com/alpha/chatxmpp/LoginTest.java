/*
 * Drives the login screen against the local XMPP server: a good login and a saved login that logs
 * in again after a restart, empty and wrong passwords, a press before the service bind arrives,
 * and Cancel during an attempt. Host.start runs before each test, so each test begins with no
 * connection handler.
 */
package com.alpha.chatxmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in, by hand and by itself. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@Test
	public void loginOpensContactListAndASavedLoginLogsInAgain() throws Exception {
		CBContactList list = Host.login("alice");
		assertEquals("alice", CBApplication.USER);
		assertTrue(list.isConnected());

		// The app starts anew: the saved login logs in when the login screen binds the service.
		ConnectionHandler.getInstance(list).connection.disconnect();
		// With the static handler cleared, the next getInstance builds a new one, as a fresh start
		// of the app would.
		Host.reset(ConnectionHandler.class, "connectionHandler");
		Host.bindService();
		Host.launch(LoginActivity.class, null);
		CBContactList again = Host.next(CBContactList.class);
		Host.waitFor(() -> again.isConnected());
	}

	@Test
	public void emptyFieldGivesToast() {
		Host.fillLogin("alice", "").findViewById(R.id.butlogin).performClick();
		assertEquals("Enter Username And Password", ShadowToast.getTextOfLatestToast());
		// No screen was started, so the empty field stopped the login before any attempt.
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordShowsLoginFailed() {
		Host.fillLogin("alice", "wrong").findViewById(R.id.butlogin).performClick();
		// The failure comes later, so the looper is run until the dialog's title shows it.
		Host.waitFor(() -> "Login Failed!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertFalse(Host.app().getSharedPreferences("savedValues", 0).getBoolean("isLoggedIn", false));
	}

	/** The login screen as it resumes, before its bind to CBService has been delivered. */
	static LoginActivity unbound() {
		// Built by hand rather than through Host.launch, so it is not kept in Host.controllers.
		return Host.fill(Robolectric.buildActivity(LoginActivity.class).create().start().resume().get(), "alice", "alicepw");
	}

	@Test
	public void loginPressedBeforeTheServiceIsBoundLogsIn() {
		unbound().findViewById(R.id.butlogin).performClick();
		CBContactList list = Host.next(CBContactList.class);
		Host.waitFor(() -> list.isConnected());
	}

	@Test
	public void cancelStopsTheAttempt() {
		// The attempt uses this same handler, so its flags can be read here afterwards.
		ConnectionHandler handler = ConnectionHandler.getInstance(Host.app());
		ProgressDialog d;
		// The attempt waits after its login, in CacheData, until Cancel has been pressed. Both are
		// pressed before the screen's bind has been delivered.
		synchronized (CacheData.class) {
			unbound().findViewById(R.id.butlogin).performClick();
			d = (ProgressDialog) ShadowDialog.getLatestDialog();
			d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// While this test holds the CacheData lock the attempt stays stopped after its login,
			// so both flags can be seen true at once.
			Host.waitFor(() -> handler.isCancelled && handler.connection.isAuthenticated());
		}
		Host.waitFor(() -> !handler.connection.isConnected());
		// One more looper pass runs whatever the end of the attempt posted.
		Host.waitFor(() -> true);
		assertFalse(handler.isLoggedIn);
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		// The progress dialog is still the latest dialog, so no failure alert followed the cancel.
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
	}
}
