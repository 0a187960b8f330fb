/*
 * Inflates a new chat_row for every position, ignoring convertView, and styles it by kind. In a
 * room, status lines are centred in grey italics with no date or tick. Messages whose sender is
 * CBApplication.USER sit on the right in a green bubble. All others stay on the left on grey.
 */
package com.alpha.chatxmpp;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Message rows for ChatActivity and, with inRoom, RoomChatActivity: own messages on the right in
 * green with their send status, others' on the left, room "joined/left" lines centred in grey.
 */
public class ChatAdapter extends ArrayAdapter<CBMessage> {

	private final LayoutInflater inflater;
	private final boolean inRoom;

	public ChatAdapter(Context context, ArrayList<CBMessage> messages, boolean inRoom) {
		super(context, R.layout.chat_row, messages);
		this.inRoom = inRoom;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Because every row is freshly inflated, styling such as a hidden status icon never
		// carries over to another position.
		View row = inflater.inflate(R.layout.chat_row, parent, false);
		CBMessage m = getItem(position);
		LinearLayout bubble = (LinearLayout) row.findViewById(R.id.bubble);
		TextView msg = (TextView) row.findViewById(R.id.tvMsg);
		TextView date = (TextView) row.findViewById(R.id.tvDate);
		ImageView status = (ImageView) row.findViewById(R.id.ivMsgStatus);
		msg.setText(m.getMsg());
		date.setText(m.getDateString());
		// Status lines are only recognised when inRoom is set; in a one-to-one chat
		// isRoomChatStatus is never consulted.
		if (inRoom && m.isRoomChatStatus()) {
			((LinearLayout) row).setGravity(Gravity.CENTER_HORIZONTAL);
			msg.setTypeface(null, Typeface.ITALIC);
			msg.setTextColor(0xFF757575);
			date.setVisibility(View.GONE);
			status.setVisibility(View.GONE);
		} else if (CBApplication.USER.equals(m.getFrom())) {
			((LinearLayout) row).setGravity(Gravity.RIGHT);
			bubble.setBackgroundColor(0xFFDCF8C6);
			// Room messages have no send ticks, so the icon is hidden; in a one-to-one chat the
			// icon comes from the message's own status.
			if (inRoom)
				status.setVisibility(View.GONE);
			else
				status.setImageResource(m.getStatusDrawable());
		} else {
			bubble.setBackgroundColor(0xFFECEFF1);
			status.setVisibility(View.GONE);
		}
		return row;
	}
}
