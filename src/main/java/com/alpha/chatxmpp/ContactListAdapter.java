/*
 * Shows the roster: each row gives a contact's display name, presence icon, status message and,
 * when cached, avatar, read from the CBRoster list handed in rather than ArrayAdapter's own items.
 * A new row is inflated for every position, without reusing convertView.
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

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends ArrayAdapter<String> {

    private LayoutInflater mInflater;
    private List<CBRoster> contactList = new ArrayList<CBRoster>();

    public ContactListAdapter(Context context, ArrayList<CBRoster> contacts) {


        super(context, R.layout.contactlistcontact);
        contactList = contacts;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return contactList.size();
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        View row = mInflater.inflate(R.layout.contactlistcontact, parent, false);

        ImageView avatar = (ImageView) row.findViewById(R.id.avatar);
        TextView name = (TextView) row.findViewById(R.id.tvContName);
        ImageView status = (ImageView) row.findViewById(R.id.ivStatus);

        try {
            String jid = contactList.get(position).getUser();
            String user;
            // Only the part before '@' keys the avatar cache, e.g. bob@host/res gives bob; a JID
            // without '@', or starting with it, is used whole.
            if (jid.indexOf('@') > 0)
                user = jid.substring(0, jid.indexOf('@'));
            else
                user = jid;

            Bitmap avaterBitmap = CacheData.avaters.get(user);
            // Without a cached bitmap the layout's own avatar image is kept.
            if (avaterBitmap != null)
                avatar.setImageBitmap(avaterBitmap);
            name.setText(contactList.get(position).getDisplayMame());
            status.setImageResource(contactList.get(position).getStatusDrawableId());

            name = (TextView) row.findViewById(R.id.tvStatus);
            name.setText(contactList.get(position).getStatusMsg());

        } catch (Exception e) {
            name.setText("Unknown User");
        }

        return row;
    }


}
