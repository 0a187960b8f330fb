/*
 * Robolectric tests that run the app against the server Host.start provides, with a second plain
 * Smack connection acting as bob. Each test logs alice in through Host.login, then checks sending
 * and ticks, the chats tab with unread counts, long-press actions, history surviving a fresh
 * login, and notification versus in-front sound and vibration. setUp gives bob a listener that
 * queues every message body he receives, so tests can wait on bobGot with a timeout.
 */
package com.alpha.chatxmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** One-to-one chat, the chats tab, new-message notifications. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	XMPPConnection bob;
	/**
	 * Filled from Smack's listener threads; the blocking queue lets the test thread poll with a
	 * timeout.
	 */
	final LinkedBlockingQueue<String> bobGot = new LinkedBlockingQueue<>();

	@Before
	public void setUp() throws Exception {
		Host.start();
		// bob uses the app's resource, as the app on his side would.
		bob = Host.other("bob", "Smack");
		// Packets without a body are skipped, so only real messages reach the queue.
		bob.getChatManager().addChatListener((chat, local) -> chat.addMessageListener((c, m) -> {
			if (m.getBody() != null)
				bobGot.add(m.getBody());
		}));
	}

	@After
	public void tearDown() {
		bob.disconnect();
	}

	void bobSays(String text) {
		// Sent as a raw chat packet to alice's Smack resource, the address the app's connection
		// uses.
		Message m = new Message("alice@localhost/Smack", Message.Type.chat);
		m.setBody(text);
		bob.sendPacket(m);
	}

	ChatActivity openChat(CBContactList list) {
		list.createNewChat("bob@localhost/Smack");
		return Host.next(ChatActivity.class);
	}

	void send(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.textMsg)).setText(text);
		chat.findViewById(R.id.ButtonSend).performClick();
	}

	@Test
	public void sendGetsTickAndReplyShowsInOpenChat() throws Exception {
		ChatActivity chat = openChat(Host.login("alice"));
		send(chat, "hello bob");
		assertEquals("hello bob", bobGot.poll(60, TimeUnit.SECONDS));
		// Waits for the stored message's status to change after bob got it, since the send-status
		// broadcast arrives later than the send.
		Host.waitFor(() -> chat.chats.size() == 1 && chat.chats.get(0).getStatus() == 2);
		View row = chat.adapter.getView(0, null, chat.chatList);
		assertEquals(R.drawable.chatting_status_green_tick,
				shadowOf(((ImageView) row.findViewById(R.id.ivMsgStatus)).getDrawable()).getCreatedFromResId());

		bobSays("hi alice :)");
		Host.waitFor(() -> chat.chats.size() == 2);
		// The ":)" was turned into the smiling emoji on the way in, as CacheData.getSmiledText
		// does.
		assertEquals("hi alice \uD83D\uDE0A", chat.chats.get(1).getMsg());
		// Zero because the open chat clears the count when the new-message broadcast arrives.
		assertEquals(0, CBApplication.getUnreadForUser("bob"));
	}

	@Test
	public void emptyOrDisconnectedMessageIsNotSent() throws Exception {
		CBContactList list = Host.login("alice");
		ChatActivity chat = openChat(list);
		// Empty text returns before anything is stored or toasted.
		send(chat, "");
		// Dropping the connection makes the binder report not connected, so the next send only
		// shows the toast.
		ConnectionHandler.getInstance(list).connection.disconnect();
		send(chat, "lost");
		assertEquals("Connection Error", ShadowToast.getTextOfLatestToast());
		// A condition that is already true, giving pending work a turn before the counts are
		// checked.
		Host.waitFor(() -> true);
		assertEquals(0, chat.chats.size());
		// Nothing reaches bob within a second.
		assertEquals(null, bobGot.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void chatsTabListsConversationsWithUnreadCount() throws Exception {
		CBContactList list = Host.login("alice");
		bobSays("first");
		bobSays("second");
		// With no chat open, two messages from bob make one conversation showing the last message
		// and an unread count of two.
		Host.waitFor(() -> list.chat_list != null && list.chat_list.getAdapter() != null
				&& list.chat_list.getAdapter().getCount() == 1 && "second".equals(list.tabs.get(0).getMsg())
				&& CBApplication.getUnreadForUser("bob") == 2);
		View row = list.chat_list.getAdapter().getView(0, null, list.chat_list);
		assertEquals("bob", ((TextView) row.findViewById(R.id.uname)).getText().toString());
		assertEquals("second", ((TextView) row.findViewById(R.id.lastMsg)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.date)).getText().toString().endsWith("sec ago"));
		// Tab 1's title carries the unread count, in the form CacheData.getTabTitle builds.
		assertEquals("CHATS (2)", ((TextView) list.getActionBar().getTabAt(1).getCustomView()).getText());

		// Opening the conversation shows both stored messages and clears the unread count.
		list.onItemClick(list.chat_list, row, 0, 0);
		ChatActivity chat = Host.next(ChatActivity.class);
		assertEquals(2, chat.chats.size());
		assertEquals(0, CBApplication.getUnreadForUser("bob"));
	}

	@Test
	public void longPressMarksUnreadOrDeletesConversation() throws Exception {
		CBContactList list = Host.login("alice");
		bobSays("read me");
		Host.waitFor(() -> list.chat_list.getAdapter().getCount() == 1 && HistoryDS.getChats("bob").size() == 1);
		// Cleared first so that marking the conversation unread can be seen going from zero to
		// one.
		CBApplication.clearMessageForUser("bob");
		list.onItemLongClick(list.chat_list, null, 0, 0);
		// Item 1 of the long-press dialog marks the conversation unread; item 0, used below,
		// deletes it together with its history.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(1, CBApplication.getUnreadForUser("bob"));
		list.onItemLongClick(list.chat_list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, list.chat_list.getAdapter().getCount());
		assertEquals(0, HistoryDS.getChats("bob").size());
	}

	@Test
	public void conversationsComeBackAfterLogin() throws Exception {
		CBContactList list = Host.login("alice");
		bobSays("kept");
		Host.waitFor(() -> list.chat_list.getAdapter().getCount() == 1 && HistoryDS.getChats("bob").size() == 1);
		// Simulates a new session: the connection drops, in-memory chats and the handler singleton
		// are cleared, and the service is rebound before logging in again, so the conversation can
		// only come back from stored history.
		ConnectionHandler.getInstance(list).connection.disconnect();
		CBApplication.conChats.clear();
		Host.reset(ConnectionHandler.class, "connectionHandler");
		Host.bindService();
		Host.launch(LoginActivity.class, null);
		CBContactList again = Host.next(CBContactList.class);
		Host.waitFor(() -> again.chat_list != null && again.chat_list.getAdapter() != null
				&& again.chat_list.getAdapter().getCount() == 1);
		assertEquals("kept", again.tabs.get(0).getMsg());
	}

	@Test
	public void notificationWhenNotInFrontOpensChatsTab() throws Exception {
		CBContactList list = Host.login("alice");
		// Pausing and stopping the list takes the app out of the front, so a new message should
		// raise a notification instead of sound alone.
		Host.controllers.get(list).pause().stop();
		bobSays("are you there?");
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for the notification with id 1 to appear.
		Notification n = Host.waitFor(() -> shadowOf(nm).getNotification(1));
		assertEquals("1 New Messages", shadowOf(n).getContentTitle().toString());
		// Launching with the notification's saved intent should open the list on tab 1, the chats
		// tab.
		CBContactList opened = Host.launch(CBContactList.class, shadowOf(n.contentIntent).getSavedIntent());
		assertEquals(1, opened.getActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void aSecondChatWithTheSameContactGetsHisMessages() throws Exception {
		CBContactList list = Host.login("alice");
		// As when a chat is opened while the contact's first message makes one.
		ChatManager cm = ConnectionHandler.getInstance(list).connection.getChatManager();
		// Two chats for one jid; bob's message must still be stored in history exactly once.
		cm.createChat("bob@localhost/Smack", null);
		cm.createChat("bob@localhost/Smack", null);
		bobSays("to the second");
		Host.waitFor(() -> HistoryDS.getChats("bob").size() == 1);
	}

	@Test
	public void inFrontPlaysSoundAndVibratesWithoutNotification() throws Exception {
		// Vibration is expected only with this flag on.
		CBApplication.vibrateEnabled = true;
		ArrayList<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
		Host.login("alice");
		bobSays("buzz");
		Vibrator v = (Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE);
		Host.waitFor(() -> shadowOf(v).isVibrating());
		// The player is released once the sound has played.
		Host.waitFor(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.END);
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// No notification while the app is in front; sound and vibration take its place.
		assertEquals(0, shadowOf(nm).size());
	}
}
