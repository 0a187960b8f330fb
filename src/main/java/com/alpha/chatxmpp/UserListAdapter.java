/*
 * Binds an array of user names to list rows, each showing the name and that user's cached avatar
 * or a placeholder image. The row count comes from the array, not from ArrayAdapter's own item
 * list.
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

public class UserListAdapter extends ArrayAdapter<String> {
    private final Context context;
    String[] users;

    public UserListAdapter(Context context, String[] users) {
        // The superclass receives no items, so getCount must be overridden for any rows to appear.
        super(context, R.layout.chat);
        this.context = context;
        this.users = users;
    }

    public int getCount() {
        return this.users.length;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.user_list, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.uname);

        try {
            String name = this.users[position];
            textView.append(name);
            ImageView imgView = (ImageView) rowView.findViewById(R.id.UserAvatar);

            // Avatars are looked up by user name, and a user with no cached bitmap gets the empty
            // avatar drawable.
            Bitmap bitmap = CacheData.avaters.get(name);
            if (bitmap == null) {
                imgView.setImageResource(R.drawable.empty_avatar);
            } else {
                imgView.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
        }

        return rowView;
    }
}
