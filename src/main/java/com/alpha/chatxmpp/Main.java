/*
 * Lets the user pick a room. Once the bound service reports a live connection, it asks the
 * conference service for rooms on a worker thread and fills the list on the UI thread. A room that
 * is typed in, tapped in the list or returned from HistoryListAvtivity goes through enterRoom.
 * enterRoom needs a non-empty name and a connected binder; it then hands the room to the history,
 * opens RoomChatActivity and finishes this screen.
 */
package com.alpha.chatxmpp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * The room chooser: lists the rooms of conference.SERVICE, takes a typed room name, or a room from
 * the room history, and opens it in RoomChatActivity. CURR_ROOM is the room joined now.
 */
public class Main extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	public static String CURR_ROOM = null;

	/**
	 * Request code that lets onActivityResult recognise the reply from the history list.
	 */
	private static final int HISTORY = 1;

	private CBService.MyBinder binder;
	private boolean mBinded;
	private final ServiceConnection mServConn = new CBServiceConnection();
	ArrayList<Room> rooms = new ArrayList<Room>();
	ListView roomList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setTitle("Chat Rooms");
		findViewById(R.id.butEnterRoom).setOnClickListener(this);
		findViewById(R.id.butHistory).setOnClickListener(this);
		roomList = (ListView) findViewById(R.id.lvRooms);
		roomList.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinding on each resume makes onServiceConnected run again, so the room list is fetched
		// afresh each time the screen returns.
		mBinded = bindService(new Intent(this, CBService.class), mServConn, BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mBinded)
			unbindService(mServConn);
		mBinded = false;
	}

	/**
	 * Asks conference.SERVICE for its rooms with a jabber:iq:search get, off the UI thread.
	 */
	void loadRooms(final XMPPConnection connection) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IQ search = new IQ() {
					@Override
					public String getChildElementXML() {
						return "<query xmlns='jabber:iq:search'/>";
					}
				};
				search.setTo("conference." + CBApplication.SERVICE);
				// The collector is created before the packet is sent, so a fast reply carrying the
				// same packet id cannot be missed.
				PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(search.getPacketID()));
				connection.sendPacket(search);
				// Blocks this worker thread for up to Smack's reply timeout; null means no reply
				// came, and the shown list is left as it was.
				Packet reply = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
				// Cancelled so the connection stops feeding this collector once the one reply is
				// taken.
				collector.cancel();
				if (reply == null)
					return;
				// Parsing runs on the worker thread; only the finished list is handed to the UI
				// thread.
				final ArrayList<Room> found = new saxParser().getRoomsParsed(reply.toXML());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// rooms and the adapter are replaced together on the UI thread, so
						// onItemClick indexes the same list the view shows.
						rooms = found;
						roomList.setAdapter(new ArrayAdapter<Room>(Main.this,
								android.R.layout.simple_list_item_1, rooms));
					}
				});
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		// The history button waits for a result; any other click reads the typed name, trimmed so
		// a name of only spaces counts as empty.
		if (v.getId() == R.id.butHistory)
			startActivityForResult(new Intent(this, HistoryListAvtivity.class), HISTORY);
		else
			enterRoom(((EditText) findViewById(R.id.etRoomName)).getText().toString().trim());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		enterRoom(rooms.get(position).getRoomname());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the history list carries the roomname extra.
		if (requestCode == HISTORY && resultCode == RESULT_OK)
			enterRoom(data.getStringExtra("roomname"));
	}

	void enterRoom(String room) {
		if (TextUtils.isEmpty(room)) {
			Toast.makeText(this, "Enter Room Name", Toast.LENGTH_SHORT).show();
			return;
		}
		if (binder == null || !binder.isConnected()) {
			Toast.makeText(this, "Not Connected!", Toast.LENGTH_SHORT).show();
			return;
		}
		HistoryListAvtivity.addRoom(this, room);
		Intent intent = new Intent(this, RoomChatActivity.class);
		intent.putExtra("room", room);
		startActivity(intent);
		// Finishing removes the chooser from the back stack, so leaving the room does not return
		// here.
		finish();
	}

	private class CBServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (CBService.MyBinder) service;
			mBinded = true;
			// Rooms are requested only when connected; otherwise the list stays as it was.
			if (binder.isConnected())
				loadRooms(binder.getConnection());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			binder = null;
			mBinded = false;
		}
	}
}
