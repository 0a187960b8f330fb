/*
 * Shows one conversation. On resume it binds CBService, registers for new-message and send-status
 * broadcasts, marks this contact as the current chat, clears the contact's unread count and
 * reloads the list from HistoryDS. On pause it unbinds, unregisters and resets the current chat. A
 * send stores the message in history before it leaves, and every send or broadcast rebuilds the
 * whole list from HistoryDS. The emoji popup writes into the same field the send button reads.
 */
package com.alpha.chatxmpp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.util.ArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

/**
 * One-to-one chat with the "USER" extra (full jid with the "/Smack" resource): the history from
 * HistoryDS, new messages from NEW_MSG broadcasts and send ticks from MSG_STATUS broadcasts.
 */
public class ChatActivity extends FragmentActivity implements View.OnClickListener {

	CBApplication app;
	String user;
	String userName;
	private CBService.MyBinder binder;
	/**
	 * Set from bindService's result and by the connection callbacks; onPause unbinds only while it
	 * is true.
	 */
	private boolean mBinded;
	private final ServiceConnection mServConn = new CBServiceConnection();
	ListView chatList;
	ArrayList<CBMessage> chats = new ArrayList<CBMessage>();
	ChatAdapter adapter;
	EmojiconEditText emojiconEditText;
	private ChatReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (CBApplication) getApplication();
		// The full jid with resource, used as the address when sending. userName, its local part,
		// keys history, unread counts and currChat.
		user = getIntent().getStringExtra("USER");
		userName = StringUtils.parseName(user);
		String displayName = getIntent().getStringExtra("DISPLAYNAME");
		// A passed DISPLAYNAME wins; without one the title comes from CBApplication.getDsName for
		// the local part.
		setTitle(displayName != null ? displayName : CBApplication.getDsName(userName));
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.chat);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		((Button) findViewById(R.id.ButtonSend)).setOnClickListener(this);
		chatList = (ListView) findViewById(R.id.listChats);
		adapter = new ChatAdapter(this, chats, false);
		chatList.setAdapter(adapter);
		setUpEmoji();
	}

	void setUpEmoji() {
		emojiconEditText = (EmojiconEditText) findViewById(R.id.textMsg);
		final EmojiconsPopup popup = new EmojiconsPopup(findViewById(R.id.root_view), this);
		popup.setSizeForSoftKeyboard();
		popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
			@Override
			public void onEmojiconClicked(Emojicon emojicon) {
				emojiconEditText.append(emojicon.getEmoji());
			}
		});
		popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
			@Override
			public void onEmojiconBackspaceClicked(View v) {
				// A synthetic delete-key press, so the field removes the character before the
				// cursor as a keyboard backspace would.
				emojiconEditText.dispatchKeyEvent(new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
						KeyEvent.KEYCODE_ENDCALL));
			}
		});
		popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
			@Override
			public void onKeyboardOpen(int keyBoardHeight) {
			}

			@Override
			public void onKeyboardClose() {
				if (popup.isShowing())
					popup.dismiss();
			}
		});
		// As in RoomChatActivity: the popup takes the soft keyboard's place, so with the keyboard
		// closed the field is focused and the popup waits for the keyboard to open.
		findViewById(R.id.ButtonSmiley).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popup.isShowing()) {
					popup.dismiss();
				} else if (popup.isKeyBoardOpen()) {
					popup.showAtBottom();
				} else {
					emojiconEditText.setFocusableInTouchMode(true);
					emojiconEditText.requestFocus();
					popup.showAtBottomPending();
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.showSoftInput(emojiconEditText, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding on each resume and unbinding on each pause keeps the binder only while the
		// screen is in front. Until onServiceConnected runs, binder is null and a send shows a
		// connection error.
		mBinded = bindService(new Intent(this, CBService.class), mServConn, BIND_AUTO_CREATE);
		// The same receiver object is reused across resumes, so onPause unregisters exactly the
		// one registered here.
		if (receiver == null)
			receiver = new ChatReceiver();
		IntentFilter filter = new IntentFilter(CBApplication.NEW_MSG);
		// Needed so a sent message's tick updates once ConnectionHandler reports its status.
		filter.addAction(ConnectionHandler.MSG_STATUS);
		registerReceiver(receiver, filter);
		// Holds this contact's local name while the screen is in front; onPause resets it to an
		// empty string.
		app.currChat = userName;
		// Opening the chat counts as reading it, so the unread count is reset before the list
		// loads.
		CBApplication.clearMessageForUser(userName);
		loadChats();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mBinded)
			unbindService(mServConn);
		// Cleared even when bindService failed or the service had already disconnected, so the
		// next resume starts from a known state.
		mBinded = false;
		unregisterReceiver(receiver);
		app.currChat = "";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	void loadChats() {
		chats.clear();
		chats.addAll(HistoryDS.getChats(userName));
		adapter.notifyDataSetChanged();
		// Scrolls to the last row so the newest message is visible after every reload.
		chatList.setSelection(chats.size() - 1);
	}

	@Override
	public void onClick(View v) {
		// binder is null before the service connects and after it disconnects. In either case, or
		// when the connection is down, nothing is stored or sent and a toast shows.
		if (binder == null || !binder.isConnected()) {
			Toast.makeText(this, "Connection Error", Toast.LENGTH_SHORT).show();
			return;
		}
		String text = emojiconEditText.getText().toString();
		// Empty text is dropped without any toast or history entry.
		if (text.length() < 1)
			return;
		sendMessage(text);
		// Cleared even when the send failed, since sendMessage catches its own errors.
		emojiconEditText.setText("");
	}

	/**
	 * Stores the message with its packet id before sending, so that ConnectionHandler's sending
	 * listener can mark it sent.
	 */
	void sendMessage(String text) {
		try {
			// Reuses a chat CBApplication already holds for this jid; otherwise opens one on the
			// bound connection, which onClick has checked is connected.
			Chat chat = CBApplication.getChat(user);
			if (chat == null)
				chat = binder.getConnection().getChatManager().createChat(user, null);
			Message msg = new Message(user, Message.Type.chat);
			msg.setBody(text);
			// Stored with CBApplication.USER as the sender, which ChatAdapter uses to right-align
			// the row and show its send status.
			app.newChatMessage(chat, CBApplication.USER, text, msg.getPacketID());
			chat.sendMessage(msg);
		} catch (Exception e) {
			// A failure is only logged; a message newChatMessage already stored stays in history.
			e.printStackTrace();
		}
		// Reloads so the just-stored message appears at once, without waiting for a broadcast.
		loadChats();
	}

	private class CBServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// onBind returns the service's own MyBinder and the service runs in this process, so
			// the IBinder can be cast directly.
			binder = (CBService.MyBinder) service;
			mBinded = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Sends are refused again until a new connection arrives.
			binder = null;
			mBinded = false;
		}
	}

	private class ChatReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Room messages share the NEW_MSG action but carry no MSG_FROM.
			if (userName.equals(intent.getStringExtra(CBApplication.MSG_FROM)))
				CBApplication.clearMessageForUser(userName);
			// Reloads on every broadcast, including status changes and other contacts' messages,
			// because the list is always rebuilt from history.
			loadChats();
		}
	}
}
