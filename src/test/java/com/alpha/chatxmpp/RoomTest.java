/*
 * Tests chat rooms with a second client, bob, who is already in lobby on the conference service:
 * joining from the list or by name, talking both ways, the occupants dialog, leaving, a send after
 * the connection was replaced, and the room history screen. setUp resets the app and empties the
 * rosters the server keeps before bob joins, and tearDown ends bob's session. Host.next launches
 * each screen the app starts, in the order started.
 */
package com.alpha.chatxmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Chat rooms and the room history. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {

	XMPPConnection bob;
	MultiUserChat bobInLobby;
	/**
	 * Filled by bob's room listener and read by the test's waits.
	 */
	final LinkedBlockingQueue<String> bobGot = new LinkedBlockingQueue<>();

	@Before
	public void setUp() throws Exception {
		Host.start();
		Host.clearRosters();
		bob = Host.other("bob");
		bobInLobby = new MultiUserChat(bob, "lobby@conference.localhost");
		bobInLobby.addMessageListener(p -> bobGot.add(((org.jivesoftware.smack.packet.Message) p).getBody()));
		// Because bob is in the room first, the room list shows lobby with one user.
		bobInLobby.join("bob");
	}

	@After
	public void tearDown() {
		bob.disconnect();
	}

	Main openMain() {
		CBContactList list = Host.login("alice");
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_chatRooms));
		return Host.next(Main.class);
	}

	RoomChatActivity joined() {
		RoomChatActivity room = Host.next(RoomChatActivity.class);
		// Waits for the join to set Main.CURR_ROOM, not just for the screen to open.
		Host.waitFor(() -> "lobby".equals(Main.CURR_ROOM));
		return room;
	}

	static ArrayList<String> texts(RoomChatActivity room) {
		ArrayList<String> t = new ArrayList<>();
		for (CBMessage m : room.chats)
			t.add(m.getMsg());
		return t;
	}

	@Test
	public void roomListJoinTalkParticipantsAndLeave() throws Exception {
		Main main = openMain();
		ListView rooms = (ListView) main.findViewById(R.id.lvRooms);
		Host.waitFor(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() > 0);
		// Lobby's position in the list is looked up by name rather than assumed.
		int lobby = main.rooms.indexOf(main.rooms.stream().filter(r -> r.getRoomname().equals("lobby")).findFirst().get());
		assertEquals("lobby(1/25)", rooms.getAdapter().getItem(lobby).toString());
		main.onItemClick(rooms, null, lobby, 0);
		RoomChatActivity room = joined();

		bobInLobby.sendMessage("hello room");
		// Room messages are shown as the sender, a colon and the text.
		Host.waitFor(() -> texts(room).contains("bob : hello room"));
		assertTrue(texts(room).contains("alice Joined Room"));
		((EditText) room.findViewById(R.id.textMsg)).setText("hi bob");
		room.findViewById(R.id.ButtonSend).performClick();
		Host.waitFor(() -> bobGot.contains("hi bob"));

		room.onOptionsItemSelected(new RoboMenuItem(R.id.menu_user_list));
		Dialog users = ShadowDialog.getLatestDialog();
		ListView lv = (ListView) users.findViewById(R.id.lvUsers);
		// The two occupants are alice and bob.
		assertEquals(2, lv.getAdapter().getCount());
		// The test relies on the dialog listing users in the order of CBApplication.roomUsers.
		int bobAt = CBApplication.roomUsers.indexOf("bob");
		shadowOf(lv).performItemClick(bobAt);
		// The first choice adds bob as a contact, which appears as alice in bob's roster; the
		// second choice opens the avatar dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.waitFor(() -> bob.getRoster().getEntry("alice@localhost") != null);
		shadowOf(lv).performItemClick(bobAt);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof RoomChatActivity.AvatarDialog);

		bobInLobby.leave();
		Host.waitFor(() -> texts(room).contains("bob left Room"));
		room.onOptionsItemSelected(new RoboMenuItem(R.id.menu_leave_room));
		// Leaving clears the current room and finishes the screen.
		assertNull(Main.CURR_ROOM);
		assertTrue(room.isFinishing());
		Host.waitFor(() -> bobInLobby.getOccupantsCount() == 0 || !bobInLobby.isJoined());
	}

	@Test
	public void messageThatCannotBeSentStaysInTheField() throws Exception {
		Main main = openMain();
		((EditText) main.findViewById(R.id.etRoomName)).setText("lobby");
		main.findViewById(R.id.butEnterRoom).performClick();
		RoomChatActivity room = joined();
		// The connection drops and the keep-alive makes a new one; the room was joined on the old.
		ConnectionHandler handler = ConnectionHandler.getInstance(room);
		handler.connection.disconnect();
		// After reconnect the handler holds a new connection, while the room was joined on the old
		// one.
		handler.reconnect();
		((EditText) room.findViewById(R.id.textMsg)).setText("lost?");
		room.findViewById(R.id.ButtonSend).performClick();
		// The failed send keeps the text for another try and shows a toast.
		assertEquals("lost?", ((EditText) room.findViewById(R.id.textMsg)).getText().toString());
		assertEquals("Connection Error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void typedRoomNameIsEnteredAndKeptInHistory() throws Exception {
		Main main = openMain();
		((EditText) main.findViewById(R.id.etRoomName)).setText("lobby");
		main.findViewById(R.id.butEnterRoom).performClick();
		joined();

		// From the history: "Enter Room" gives Main the room; "Delete" removes it.
		main = Host.launch(Main.class, null);
		main.findViewById(R.id.butHistory).performClick();
		HistoryListAvtivity hist = Host.next(HistoryListAvtivity.class);
		assertEquals(1, hist.getListAdapter().getCount());
		assertEquals("lobby", hist.getListAdapter().getItem(0));
		hist.onItemClick(hist.getListView(), null, 0, 0);
		// Item 0, Enter Room, returns RESULT_OK with the room name in the roomname extra.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(Activity.RESULT_OK, shadowOf(hist).getResultCode());
		assertEquals("lobby", shadowOf(hist).getResultIntent().getStringExtra("roomname"));
		// Robolectric does not route the result back, so it is handed to Main, which then opens
		// that room.
		shadowOf(main).receiveResult(hist.getIntent(), Activity.RESULT_OK, shadowOf(hist).getResultIntent());
		assertEquals("lobby", Host.next(RoomChatActivity.class).roomName);

		hist = Host.launch(HistoryListAvtivity.class, null);
		hist.onItemClick(hist.getListView(), null, 0, 0);
		// Item 1, Delete, empties the list at once.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(0, hist.getListAdapter().getCount());
	}

	@Test
	public void chatRoomsMenuReopensTheCurrentRoom() throws Exception {
		CBContactList list = Host.login("alice");
		// With a current room set, the chat rooms menu goes straight to that room instead of the
		// room list.
		Main.CURR_ROOM = "lobby";
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_chatRooms));
		assertEquals("lobby", Host.next(RoomChatActivity.class).roomName);
	}
}
