/*
 * Keeps avatars in a concurrent map keyed by user name without domain, plus a queue of names whose
 * avatars are still to be fetched. addUserToLoadAvater queues a name and creates an AvatarLoader
 * when none is running; getNextPendingJid hands names out oldest first. The queue methods
 * synchronize on the class, and deleteAvaters empties both stores together. The class also swaps
 * text smileys for emoji and builds tab titles that carry an unread count.
 */
package com.alpha.chatxmpp;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Avatar cache and the queue of user names whose avatars AvatarLoader still has to fetch; also
 * turns text smileys into emoji and draws the tab titles with their unread counts.
 */
public class CacheData {

	/** User name without domain → avatar. */
	public static Map<String, Bitmap> avaters = new ConcurrentHashMap<String, Bitmap>();

	/**
	 * Touched only inside the synchronized static methods, so the class lock guards it.
	 */
	private static final ArrayList<String> pendingJids = new ArrayList<String>();

	private static final String[][] SMILEYS = { { ":-)", "\uD83D\uDE0A" }, { ":)", "\uD83D\uDE0A" },
			{ ":-(", "\uD83D\uDE1E" }, { ":(", "\uD83D\uDE1E" }, { ":D", "\uD83D\uDE03" },
			{ ";)", "\uD83D\uDE09" }, { ":P", "\uD83D\uDE1B" }, { ":O", "\uD83D\uDE2E" },
			{ "<3", "\u2764" } };

	public static Bitmap getCachedAvatar(String user) {
		Bitmap b = avaters.get(user);
		return b == null ? CBApplication.emptyAvater : b;
	}

	public static synchronized void addUserToLoadAvater(String user, Context context,
			XMPPConnection connection) {
		// Strips the domain so the name matches the avaters keys, e.g. "bob@localhost" becomes
		// "bob". A name with no '@', or one starting with '@', stays whole.
		if (user.indexOf('@') > 0)
			user = user.substring(0, user.indexOf('@'));
		// A name already cached or already queued is not queued again, so repeated calls for one
		// contact fetch its avatar at most once from the queue.
		if (!avaters.containsKey(user) && !pendingJids.contains(user))
			pendingJids.add(user);
		// Skipped while AvatarLoader.isRunning is set, so the name is left in the queue rather
		// than starting a second loader.
		if (!AvatarLoader.isRunning && havePendingJid())
			new AvatarLoader(context, connection);
	}

	public static synchronized boolean havePendingJid() {
		return !pendingJids.isEmpty();
	}

	public static synchronized String getNextPendingJid() {
		// Removes from the front, so names come out in the order they were queued; returns null
		// once the queue is empty.
		return pendingJids.isEmpty() ? null : pendingJids.remove(0);
	}

	/**
	 * Reads and decodes in one pass, closing the stream even when decoding throws.
	 */
	public static Bitmap readBitmapFromNetwork(URL url) {
		try {
			InputStream is = url.openStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			// Any failure to open, read or close yields null, the same as a stream BitmapFactory
			// cannot decode.
			return null;
		}
	}

	public static synchronized void deleteAvaters() {
		avaters.clear();
		pendingJids.clear();
	}

	public static String getSmiledText(String text) {
		// Each pair replaces every occurrence in turn, e.g. "hi alice :)" becomes "hi alice "
		// followed by the smiling emoji, as ChatTest expects.
		for (String[] s : SMILEYS)
			text = text.replace(s[0], s[1]);
		return text;
	}

	public static View renderTabView(Context context, CharSequence title, int count) {
		TextView tv = new TextView(context);
		// The bare title is kept as the tag so updateTabBadge can rebuild the text with a new
		// count without parsing the old one.
		tv.setTag(title);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.WHITE);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setText(getTabTitle(title, count));
		return tv;
	}

	public static void updateTabBadge(ActionBar.Tab tab, int count) {
		TextView tv = (TextView) tab.getCustomView();
		tv.setText(getTabTitle((CharSequence) tv.getTag(), count));
	}

	static String getTabTitle(CharSequence title, int count) {
		// E.g. ("CHATS", 2) gives "CHATS (2)"; a count of zero or below shows the bare title.
		return count > 0 ? title + " (" + count + ")" : title.toString();
	}
}
