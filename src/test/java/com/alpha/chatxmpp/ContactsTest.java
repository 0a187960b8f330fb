/*
 * Robolectric tests of the contacts side, run against Host's server after rosters are cleared.
 * They cover the roster tab with presence, status text and avatars, search, the reconnect bar,
 * adding a contact from the menu or while offline, accepting a subscription, deleting by long
 * press, the profile screen and the exit dialog. aliceWithContacts prepares alice's roster, plus
 * bob's avatar and presence, over plain Smack connections before alice logs in through the app. It
 * then waits until the list shows all of it.
 */
package com.alpha.chatxmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The contacts tab, adding and deleting contacts, a profile, exit. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * Set only by tests that need bob online; tearDown disconnects it when set.
	 */
	XMPPConnection bob;

	@Before
	public void setUp() throws Exception {
		Host.start();
		// Rosters are cleared so entries left by an earlier test do not change the counts.
		Host.clearRosters();
	}

	@After
	public void tearDown() {
		if (bob != null)
			bob.disconnect();
	}

	/** alice has bob, who is away with a message and an avatar, and carol, who is offline. */
	CBContactList aliceWithContacts() throws Exception {
		// alice builds her roster on a separate connection that is closed before the app logs her
		// in, so the app must read it from the server.
		XMPPConnection alice = Host.other("alice");
		alice.getRoster().createEntry("bob@localhost", "Bob", null);
		alice.getRoster().createEntry("carol@localhost", null, null);
		alice.disconnect();
		bob = Host.other("bob");
		VCard card = new VCard();
		// Any image bytes serve here; the test only checks that some avatar other than the empty
		// one is cached.
		card.setAvatar(Files.readAllBytes(Paths.get("src/main/res/drawable/presence_online.png")));
		card.save(bob);
		// Available in away mode with the status text "at lunch", which bob's row and profile
		// should show.
		Presence away = new Presence(Presence.Type.available, "at lunch", 0, Presence.Mode.away);
		bob.sendPacket(away);
		CBContactList list = Host.login("alice");
		// Shown once both entries, bob's avatar and then his presence have come in.
		Host.waitFor(() -> list.con_list.getAdapter() != null && list.con_list.getAdapter().getCount() == 2
				&& CacheData.avaters.containsKey("bob") && "at lunch".equals(((TextView) list.con_list.getAdapter()
						.getView(0, null, list.con_list).findViewById(R.id.tvStatus)).getText().toString()));
		return list;
	}

	@Test
	public void contactsTabShowsRosterWithPresenceStatusAndAvatar() throws Exception {
		CBContactList list = aliceWithContacts();
		ListAdapter a = list.con_list.getAdapter();
		View bobRow = a.getView(0, null, list.con_list);
		assertEquals("Bob", ((TextView) bobRow.findViewById(R.id.tvContName)).getText().toString());
		assertEquals("at lunch", ((TextView) bobRow.findViewById(R.id.tvStatus)).getText().toString());
		ImageView status = (ImageView) bobRow.findViewById(R.id.ivStatus);
		assertEquals(R.drawable.presence_away_small, shadowOf(status.getDrawable()).getCreatedFromResId());
		// Differs from the shared empty avatar, so bob's vCard image was fetched and cached.
		assertNotSame(CBApplication.emptyAvater, CacheData.getCachedAvatar("bob"));
		View carolRow = a.getView(1, null, list.con_list);
		assertEquals("carol", ((TextView) carolRow.findViewById(R.id.tvContName)).getText().toString());
		assertEquals(R.drawable.presence_offline,
				shadowOf(((ImageView) carolRow.findViewById(R.id.ivStatus)).getDrawable()).getCreatedFromResId());
		assertEquals("alice", ((TextView) list.findViewById(R.id.tvMyName)).getText().toString());
		// alice has no status message, so the header shows the default text.
		assertEquals("No Status Set", ((TextView) list.findViewById(R.id.tvMyStatus)).getText().toString());

		// A user types later than the last refresh's mark, before which refreshRoster drops calls.
		Host.waitFor(() -> System.currentTimeMillis() > list.rosterRefesh);
		// Sets the query without submitting it; of the two contacts, only carol matches "car".
		list.search.setQuery("car", false);
		Host.waitFor(() -> list.con_list.getAdapter().getCount() == 1);
		assertEquals("carol", ((TextView) list.con_list.getAdapter().getView(0, null, list.con_list)
				.findViewById(R.id.tvContName)).getText().toString());
	}

	@Test
	public void reconnectBarShowsWhileDisconnected() throws Exception {
		CBContactList list = Host.login("alice");
		// No reconnect bar while connected; one appears after the connection drops.
		assertEquals(0, list.reconnectContainer.getChildCount());
		ConnectionHandler.getInstance(list).connection.disconnect();
		Host.waitFor(() -> list.reconnectContainer.getChildCount() == 1);
	}

	@Test
	public void addContactFromMenu() throws Exception {
		CBContactList list = Host.login("alice");
		// The add-contact menu opens a dialog whose view is a text field for the user name.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_contact));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("carol");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> list.con_list.getAdapter() != null && list.con_list.getAdapter().getCount() == 1);
		// carol's roster gains alice once carol logs in, so adding her also sent a subscription
		// request.
		XMPPConnection carol = Host.other("carol");
		Host.waitFor(() -> carol.getRoster().getEntry("alice@localhost") != null);
		carol.disconnect();
	}

	@Test
	public void subscriptionIsAcceptedAndAddedBack() throws Exception {
		Host.login("alice");
		bob = Host.other("bob");
		bob.getRoster().createEntry("alice@localhost", null, null);
		// Both directions end up subscribed: the app accepts bob's request and subscribes back.
		Host.waitFor(() -> bob.getRoster().getEntry("alice@localhost").getType() == RosterPacket.ItemType.both);
	}

	@Test
	public void addContactWhileDisconnectedGivesToast() throws Exception {
		CBContactList list = Host.login("alice");
		ConnectionHandler.getInstance(list).connection.disconnect();
		// Waits until the app sees the drop, since the menu action checks the connection state.
		Host.waitFor(() -> !list.isConnected());
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_contact));
		assertEquals("Not connected and logged in", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressDeletesContact() throws Exception {
		CBContactList list = aliceWithContacts();
		list.onItemLongClick(list.con_list, null, 1, 0);
		// Item 1 of the long-press menu is delete, confirmed with the dialog's positive button.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> list.con_list.getAdapter().getCount() == 1);
		Roster roster = ConnectionHandler.getInstance(list).connection.getRoster();
		// After carol is removed, every remaining roster entry on alice's connection is bob.
		for (RosterEntry e : roster.getEntries())
			assertEquals("bob@localhost", e.getUser());
	}

	@Test
	public void profileOpensChatAndLargeAvatar() throws Exception {
		CBContactList list = aliceWithContacts();
		// Tapping a contact opens the profile screen rather than a chat.
		list.onItemClick(list.con_list, null, 0, 0);
		ProfileView profile = Host.next(ProfileView.class);
		assertEquals("Bob", ((TextView) profile.findViewById(R.id.tvUserName)).getText().toString());
		assertEquals("at lunch", ((TextView) profile.findViewById(R.id.tvStatusMsg)).getText().toString());
		profile.findViewById(R.id.avatar).performClick();
		// Tapping the avatar opens the dialog with the larger image.
		assertTrue(profile.ad.isShowing());
		profile.findViewById(R.id.butChat).performClick();
		ChatActivity chat = Host.next(ChatActivity.class);
		// The chat opens with the full jid, including the app's Smack resource.
		assertEquals("bob@localhost/Smack", chat.user);
	}

	@Test
	public void exitAsksFirstWhenConnected() throws Exception {
		CBContactList list = Host.login("alice");
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_exit));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to quit App ?", shadowOf(d).getMessage().toString());
		// Answering no keeps the app running and still connected.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.waitFor(() -> true);
		assertTrue(list.isConnected());
	}
}
