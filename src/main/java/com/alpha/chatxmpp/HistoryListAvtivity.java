/*
 * Lists the chat rooms entered before, kept as keys of the ROOMS preferences, and lets the user
 * enter or delete one. Entering hands the room name back to the caller as a RESULT_OK result with
 * extra roomname and finishes the activity; deleting removes the key and rebuilds the list.
 */
package com.alpha.chatxmpp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class HistoryListAvtivity extends ListActivity implements AdapterView.OnItemClickListener {

	/** Preferences file of the rooms entered before, room name → time entered. */
	static final String ROOMS = "roomHistory";

	ArrayList<String> hist;
	AlertDialog alert;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View titleView = getWindow().findViewById(android.R.id.title);
		// The title view exists only with a window title bar; its parent gets the gradient
		// background.
		if (titleView != null) {
			View parent = (View) titleView.getParent();
			parent.setBackgroundResource(R.drawable.gradient);
		}
		setTitle("Chat Room History");
		getListView().setOnItemClickListener(this);
		refreshHistList();
	}

	static void addRoom(Context context, String room) {
		// Entering a room again just overwrites its timestamp, so each room is listed once.
		context.getSharedPreferences(ROOMS, MODE_PRIVATE).edit().putLong(room, System.currentTimeMillis()).commit();
	}

	void refreshHistList() {
		hist = new ArrayList<String>(getSharedPreferences(ROOMS, MODE_PRIVATE).getAll().keySet());
		// Sorted by name; the stored times play no part in the order.
		Collections.sort(hist);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				hist));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// hist matches the adapter's rows because refreshHistList rebuilds both together.
		String room = hist.get(position);

        showActionDlg(room);
	}


	void showActionDlg(final String room){
		final String [] items = new String [] {"Enter Room", "Delete","Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose An Action");
        builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                    	String selectedAction = items[item];
                    	// Actions are matched by label text, so the labels in items and these
                    	// comparisons must change together; Cancel just lets the dialog close.
                    	if(selectedAction.equals("Delete")){
							getSharedPreferences(ROOMS, MODE_PRIVATE).edit().remove(room).commit();
							refreshHistList();
						}else if(selectedAction.equals("Enter Room")){
							startRoom(room);
						}

                    }
                });
        alert = builder.create();
        alert.show();
	}

	void cancel(){
		// Valid only after showActionDlg has created alert.
		alert.cancel();
	}

	void startRoom(String room){
		Intent intent = new Intent();
		intent.putExtra("roomname", room);
		setResult(RESULT_OK, intent);
		finish();
	}
}
