/*
 * Runs one multi-user chat room screen. onCreate builds the message list and the emoji popup.
 * onResume binds the chat service and registers a receiver for "NEW_MESSAGE" broadcasts. When the
 * service connects, the room's MultiUserChat is fetched from the application, cached messages are
 * shown, and a background join runs behind a progress dialog; a failed join leaves the room. The
 * send button posts text through that MultiUserChat, and the menu can leave the room or open a
 * participant list, where a name can be added as a contact or its avatar shown.
 */
package com.alpha.chatxmpp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.util.ArrayList;

import org.jivesoftware.smackx.muc.MultiUserChat;

public class RoomChatActivity extends FragmentActivity implements android.view.View.OnClickListener {

	private final static String TAG = "RoomChatActivity";
	CBApplication application;
	String roomName;
	private CBService.MyBinder binder;
	public ListView chatList;
	/**
	 * Room handle from the application; it is null until the service connects, and enterRoom,
	 * sendMessage and the join task all dereference it.
	 */
	MultiUserChat muc;
	/**
	 * Created on the UI thread in onCreate, so runnables posted by refreshChats run where the
	 * adapter may be touched.
	 */
	private Handler handler;
	/**
	 * Backing list shared with the adapter; it is refilled in place and then notified rather than
	 * replaced, or the adapter would keep showing the old list.
	 */
	ArrayList<CBMessage> chats = new ArrayList<CBMessage>();
	ChatAdapter adapter;
	private NewMsgReceiver msgReceiver;
	AlertDialog alert;
	ProgressDialog dialog;
	 EmojiconEditText emojiconEditText;
	 
	 boolean isKeyBoardVisible = false;
	 AdView adView;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (CBApplication)getApplication();
		handler=  new Handler();
		roomName = getIntent().getStringExtra("room");
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setTitle(roomName);
		initView();
		loadAd();
	}
	
	
	
	
	void setUpEmoji()
	{
		emojiconEditText = (EmojiconEditText) findViewById(R.id.textMsg);
		Button ButtonSmiley = (Button) findViewById(R.id.ButtonSmiley);
		final View rootView = findViewById(R.id.root_view);
		final EmojiconsPopup popup = new EmojiconsPopup(rootView, this);
		
		//popupのソフトキーボードの高さを設定します。
		popup.setSizeForSoftKeyboard();
		//Emojiconクリックリスナー
		popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

			@Override
			public void onEmojiconClicked(Emojicon emojicon) {
				
				emojiconEditText.append(emojicon.getEmoji());
			}
		});
		//内部Emojiconsviewで使用されるバックスペースクリックリスナー。
		popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

			@Override
			public void onEmojiconBackspaceClicked(View v) {
				// Synthesizes a DEL key press (action 0 is ACTION_DOWN) and dispatches it to the
				// field, so the field itself deletes the character before the cursor.
				KeyEvent event = new KeyEvent(
						0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
				emojiconEditText.dispatchKeyEvent(event);
				
			}
		});
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				
				
			}
		});
	
		//ソフトキーボードの開閉リスナー
		popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

			@Override
			public void onKeyboardOpen(int keyBoardHeight) {
				
				
			}

			@Override
			public void onKeyboardClose() {
				// The popup sits where the keyboard was, so it is dismissed when the keyboard
				// closes instead of floating over the layout.
				if(popup.isShowing())
					popup.dismiss();
				
			}
		});
		//Emojiconクリックリスナー
				popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

					@Override
					public void onEmojiconClicked(Emojicon emojicon) {
						
						emojiconEditText.append(emojicon.getEmoji());
					}
				});
				//内部Emojiconsviewで使用されるバックスペースクリックリスナー。
				popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

					@Override
					public void onEmojiconBackspaceClicked(View v) {
						KeyEvent event = new KeyEvent(
								0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
						emojiconEditText.dispatchKeyEvent(event);
						
					}
				});

		//スマイリーボタンのクリックリスナーを貼ります。
		//クリックした場合、展開より popup を展開することを確保する必要があります。
		//既に展開されている場合は、我々は、のエリアにpopupおよび落下を最小化する必要があります。
		ButtonSmiley.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!popup.isShowing()) {

					//キーボードが表示されている場合は、ポップアップをそのまま表示します。
					if (popup.isKeyBoardOpen()) {
						popup.showAtBottom();
						}
					//キーボードが表示されていない場合は、editTextにフォーカスしてキーボードを開きます。
					else {
						emojiconEditText.setFocusableInTouchMode(true);
						emojiconEditText.requestFocus();
						popup.showAtBottomPending();
						final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(emojiconEditText, InputMethodManager.SHOW_IMPLICIT);
					}
				} 
				//ポップアップが表示されている場合は、閉じます。
				else {
					popup.dismiss();
				}
				
			}
		});
		// Tapping the text field closes the emoji popup so that typed input goes back to the
		// keyboard.
		emojiconEditText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(popup.isShowing())
					popup.dismiss();
				
			}
		});	 
	}
    @Override
    protected void onResume() {
    	super.onResume();
    	// Each bind re-runs the room setup in onServiceConnected; enterRoom skips joining if
    	// already joined or joining.
    	mBinded = bindService(new Intent(this, CBService.class), mServConn, BIND_AUTO_CREATE);
    	if(adView!=null)
    		adView.resume();
    	// The receiver is created once and reused; registering here and unregistering in onPause
    	// keeps it active only while the screen is in the foreground.
    	if(msgReceiver==null)
    		msgReceiver = new NewMsgReceiver();
    	registerReceiver(msgReceiver, new IntentFilter("NEW_MESSAGE"));
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Unbinding is guarded and the flag is cleared, so a second pause cannot unbind twice; any
        // exception from unbindService is ignored.
        try{
        	if(mBinded)
        		{
        		unbindService(mServConn);
        		mBinded = false;
        		}
        }catch(Exception e){}
        if(adView!=null)
    		adView.pause();
        if(msgReceiver!=null)
        {
        	unregisterReceiver(msgReceiver);
        }
    }

    @Override
    public void onDestroy() {
    	if(adView != null)
    		adView.destroy();
        super.onDestroy();
    }
void initView()
{
	
	setContentView(R.layout.room_chat_activity);
	getActionBar().setDisplayHomeAsUpEnabled(true);
	((Button)findViewById(R.id.ButtonSmiley)).setOnClickListener(this);
	((Button)findViewById(R.id.ButtonSend)).setOnClickListener(this);
	
	chatList = ((ListView)findViewById(R.id.listChats));
	adapter = new ChatAdapter(RoomChatActivity.this, chats, true);
	chatList.setAdapter(adapter);
	setUpEmoji();
	
}
@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Create options menu from XML resource
    getMenuInflater().inflate(R.menu.menu_chatroom, menu);
    return true;
}
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
    	// app icon in action bar clicked; go home
    	finish();
    	return true;
    case R.id.menu_leave_room:
    	leaveRoom();
    	return true;
    case R.id.menu_user_list:
    	listUsers();
    	return true;
    default:
        return super.onOptionsItemSelected(item);
    }
}

public void listUsers()
{
	// The participant list is the application's static roomUsers set; when it is empty, a toast is
	// shown instead of an empty dialog.
	if(CBApplication.roomUsers.size()>0){
		UserListDialog uld = new UserListDialog(this);
		uld.show();
	}
	else
		{
		Toast.makeText(this, "UserList Not Available!", Toast.LENGTH_SHORT).show();
		
		}
}


void sendAddReq(final String uname)
{
	// Null names and names shorter than two characters are ignored.
	if(uname==null||uname.length()<2)
		return ;
	Toast.makeText(this, "Add Request Send To " + uname, Toast.LENGTH_LONG).show();
	// The contact request runs on a plain background thread, and only while a service binder is
	// held; the toast is shown before this check.
	if(binder!=null)
	{
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				ConnectionHandler.getInstance(RoomChatActivity.this).addContact(uname);
				
			}
		});
		t.start();
	}
}

public void showAvater(String user)
{
	// The bitmap may be absent from the cache; AvatarDialog shows itself from its constructor, so
	// no show call is needed here.
	Bitmap b = CacheData.avaters.get(user);
	AvatarDialog ad = new AvatarDialog(RoomChatActivity.this, user,b);
}


public void leaveRoom()
{
	// muc is null if the service never connected; the application is told the room was left in
	// either case.
	if(muc != null)
		muc.leave();
	application.leftRoom();
	finish();
}

	@Override
public void onClick(View v) {
	if(v.getId()==R.id.ButtonSend)
	{
		sendChat();
	}
	
}

	/**
	 * Refills the list without notifying the adapter, so the caller must do that before the list
	 * is redrawn.
	 */
	void loadMessages()
	{
		chats.clear();
		chats.addAll(application.getCachedRoomChat(muc));
		
	}

	void chatChanged()
	{
		
		chats.clear();
		chats.addAll(application.getCachedRoomChat(muc));
		adapter.notifyDataSetChanged();
		// Scrolls to the last row so that the newest message stays visible after each reload.
		chatList.setSelection(chatList.getCount()-1);
		
	}

void initCachedMessages()
{
	// muc must be looked up before enterRoom runs, since enterRoom reads muc.isJoined().
	muc = application.getMuc(roomName);
	refreshChats();
}
public void refreshChats()
{
	handler.post(new Runnable() {
		
		@Override
		public void run() {
			chatChanged();
			
		}
	});
	
}

public void sendChat()
{
	// A missing binder, as after onServiceDisconnected, or a dropped connection stops sending
	// before the text field is read.
	if(binder==null||!binder.isConnected()){
		Toast.makeText(this, "Connection Error", Toast.LENGTH_SHORT).show();
		return ;
	}
	try {
		
		EditText editor = (EditText)findViewById(R.id.textMsg);
		String text = editor.getText().toString();
		// Empty input sends nothing; the field is cleared only after a send that succeeded.
		if(text == null || text.length() < 1)
			return ;
		sendMessage(text);
		editor.setText("");
	
	} catch (Exception e) {
		Toast.makeText(this, "Connection Error", Toast.LENGTH_SHORT).show();
	}
	
}

public void sendMessage(String msg)
{
	try {
		muc.sendMessage(msg);
	} catch (Exception e) {
		e.printStackTrace();
		// sendChat then keeps the text in the field.
		throw new IllegalStateException(e);
	}
}

void enterRoom()
{
	// A showing dialog means a join is still running.
	if(!muc.isJoined() && (dialog == null || !dialog.isShowing())){
		dialog=   ProgressDialog.show(RoomChatActivity.this, "", 
                "Entering Room...", true);
		// Only params[0] is used by the task; the second argument is ignored.
		new RoomEnter().execute(roomName,null);
	}
}
private class RoomEnter extends AsyncTask<String, Void, Void> {

	/**
	 * This flag is set only when join returns without throwing; onPostExecute also checks
	 * isJoined, so both must hold for success.
	 */
	boolean isSuccess = false;
	protected Void doInBackground(String... params) {

		String roomname = params[0];
		Log.i("Connector","Entering Room:" + muc.getRoom());
		try {
			// Joins using the application's USER value as the nickname; this blocking call runs
			// off the UI thread.
			muc.join(CBApplication.USER);
			isSuccess = true;
			Log.i("Entered Room", roomname);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try{
		// Dismissal errors are ignored, for example when the dialog's window is already gone.
		dialog.dismiss();
		}catch(Exception e){}
			// On failure, leaveRoom also finishes the activity; on success the room name is
			// recorded as the current room in Main.
			if(!muc.isJoined() || !isSuccess)
			{
				Toast.makeText(RoomChatActivity.this, "Failed To Enter Chat Room!", Toast.LENGTH_SHORT).show();
				leaveRoom();
			}
			else
				Main.CURR_ROOM = roomName;
		
	}
}

 private final ServiceConnection mServConn = new CBServiceConnection();
 
 private boolean mBinded;
 private class CBServiceConnection implements ServiceConnection {

		/**
		 * This runs on every bind from onResume: a dead connection closes the screen, otherwise
		 * messages are reloaded before the join is attempted.
		 */
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (CBService.MyBinder) service;
			mBinded = true;
			if(!binder.isConnected())
				{
				finish();
				}
			else
			{
				initCachedMessages();
				
				enterRoom();
				
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			// Clearing the binder makes sendChat report a connection error and makes sendAddReq
			// skip the request until the next connect.
			binder = null;
		}

	}
private class NewMsgReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "Msg braodcast recieved");
		// Any "NEW_MESSAGE" broadcast reloads the whole cached history of this room; the intent
		// carries no message data.
		if(intent.getAction().equals("NEW_MESSAGE"))
		{
			chatChanged();
		}

	}
}
public class AvatarDialog extends Dialog
{
	
	public AvatarDialog(Context context, String user,Bitmap b) {
		super(context,R.style.Transparent);
		setContentView(R.layout.avatar_dlg);
		// Shows the user name with the cached bitmap; a null bitmap leaves the image empty.
		TextView tvUn = (TextView)findViewById(R.id.tvUn);
		tvUn.setText("Username : " + user);
		ImageView iv = (ImageView)findViewById(R.id.imgAvater);
		iv.setImageBitmap(b);
		show();
	}

	
}

void loadAd()
{
}

public class UserListDialog extends Dialog
{
	public UserListDialog(final Context context) {
		super(context,R.style.chat_dialog);
		setContentView(R.layout.user_list_dialog);
		// Styles the dialog's title bar by setting a gradient background on the parent of the
		// platform title view.
		View vg = (View)getWindow().findViewById(android.R.id.title).getParent();
        vg.setBackgroundResource(R.drawable.gradient);
        setTitle("Room Participants");
        // A snapshot of the participants, so list positions stay stable even if roomUsers changes
        // while the dialog is open.
        final ArrayList<String> urs = new ArrayList<String>();
        urs.addAll(CBApplication.roomUsers);
        ListView userList = (ListView)findViewById(R.id.lvUsers);
        UserListAdapter adapter = new UserListAdapter(context, urs.toArray(new String[CBApplication.roomUsers.size()]));
        userList.setAdapter(adapter);
        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Guards against positions beyond the snapshot before looking up the chosen name.
				if(position<urs.size())
					{
					String user = urs.get(position);
					showActionDlg(user);
					}
			}
        	
        	
		});
	}
	
	void showActionDlg(final String user)
	{
		final CharSequence[] items = {"Add To Contacts", "View Profile","Cancel"};

		AlertDialog.Builder builder = new AlertDialog.Builder(RoomChatActivity.this);
		builder.setTitle("Choose An Action");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// Options are matched by their label text, so renaming an entry in items means
		    	// changing these comparisons too; "Cancel" does nothing beyond closing the list.
		    	String option = items[item].toString();
		    	if(option.equals("Add To Contacts"))
		    		sendAddReq(user);
		    	else if(option.equals("View Profile"))
		    		showAvater(user);
		    					}
		});
		alert = builder.create();
		alert.show();
	}
}

}
