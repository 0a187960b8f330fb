/*
 * Fills the conversation list: each row shows a peer's display name, cached avatar or a
 * placeholder, the last message with its date, and an unread badge over the avatar. Rows come from
 * the CBMessage list handed in, not from ArrayAdapter's own String items.
 */
package com.alpha.chatxmpp;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.ArrayList;

public class ChatListAdapter extends ArrayAdapter<String> {
    private final Context context;
    ArrayList<CBMessage> users;

    public ChatListAdapter(Context context, ArrayList<CBMessage> chatList) {
        super(context, R.layout.chat);
        this.context = context;
        users = chatList;
    }

    @Override
    public int getCount() {
        // The superclass holds no items, so without this override the list would show no rows.
        return users.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated every time and convertView is ignored, so no badge or text
        // carries over from another position.
        View rowView = inflater.inflate(R.layout.chat_list, parent, false);

        TextView textView = (TextView) rowView.findViewById(R.id.uname);

        try {
            String user = users.get(position).getUser();
            textView.setText(CBApplication.getDsName(user));
            ImageView img = (ImageView) rowView.findViewById(R.id.UserAvatar);
            Bitmap avaterBitmap = CacheData.avaters.get(user);
            if (avaterBitmap == null)
                img.setImageResource(R.drawable.empty_avatar);
            else
                img.setImageBitmap(avaterBitmap);

            CBMessage lastMsg = users.get(position);
            if (lastMsg != null) {
                ((TextView) rowView.findViewById(R.id.date)).setText(lastMsg.getDateString());

                EmojiconTextView msg = (EmojiconTextView) rowView.findViewById(R.id.lastMsg);
                msg.setText(lastMsg.getMsg());

                // Whether a badge appears depends on CBApplication's unread count for the user,
                // while the number shown is the message's own unread count.
                if (CBApplication.getUnreadForUser(user) > 0) {
                    BadgeView badge = new BadgeView(context, img);
                    badge.setText("" + lastMsg.getUnreadCount());
                    badge.show();
                }
            }


        } catch (Exception e) {
            // Any failure is printed and the partly filled row is still returned.
            e.printStackTrace();
        }

        return rowView;
    }
}
