package com.alpha.chatxmpp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromContainsFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Application-wide hub for chat state. It keeps that state in static collections, gets one-to-one
 * messages through Chat listeners and gets room packets through a connection-level listener.
 */
public class CBApplication extends Application implements ChatManagerListener,
		MessageListener, PacketListener
{

	static final String TAG = "CBApplication";

	public static Bitmap emptyAvater;

	public static Map<String, CBMessage> conChats = new HashMap<String, CBMessage>();

	public static ArrayList<Chat> chats = new ArrayList<Chat>();

	public static Map<String, Integer> msgCount = new HashMap<String, Integer>();

	public static ArrayList<CBMessage> roomMsg = new ArrayList<CBMessage>();

	public static ArrayList<String> roomUsers = new ArrayList<String>();

	public static Map<String, String> dsName = new HashMap<String, String>();

	public MultiUserChat roomChat = null;

	public static ChatManager chatmanager;
	public static String USER = "Me";
	public static boolean isConnected = false;
	public static boolean soundEnabled = true;
	public static boolean notificationEnabled = true;
	public static boolean vibrateEnabled = false;
	public static boolean isNimbuzz = false;
	public static boolean isGoogle = false;

	public static String avatarRequestBase = "http://avatar.nimbuzz.com/getAvatar?jid=";
	public static String HOST = "talk.google.com";
	public static String SERVICE = "gmail.com";

	public static final String NEW_MSG = "NEW_MESSAGE";
	/**
	 * This is the same action string as NEW_MSG, so a receiver registered for one also gets the
	 * other. Room broadcasts carry no MSG_FROM extra.
	 */
	public static final String NEW_ROOM_MSG = "NEW_MESSAGE";
	public static final String MSG_FROM = "FROM";
	public static final int MSG_LIMIT = 100;

	XMPPConnection connection;
	NotificationManager notificationManager;
	String channelId = "message";
	PacketListener listener = null;
	public String currChat = "";
	public boolean isCbinFront = false;
	String notificationText = "";

	@Override
	public void onCreate()
	{
		super.onCreate();
		emptyAvater = BitmapFactory.decodeResource(getResources(), R.drawable.empty_avatar);
		loadStatus();
		loadSettings();
		HistoryDS dS = new HistoryDS(this);
		dS.open();
		initSmack();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		setChannel();
		Log.i("OnCreate", "App crated");
	}

	void initSmack()
	{
		SmackAndroid.init(this);
		ProviderManager.getInstance().removeExtensionProvider("c", "http://jabber.org/protocol/caps");
		// Replies are awaited for up to 15000 ms (15 s).
		SmackConfiguration.setPacketReplyTimeout(15000);
		Log.d(TAG, "Create CBervice");
	}

	void setChannel()
	{
		// Notification channels exist only from API 26 (O). Below that, sound and vibration come
		// only from the builder settings in sendNotification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationChannel channel = new NotificationChannel(channelId, "New message", NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableLights(true);
			channel.setLightColor(Color.RED);
			channel.enableVibration(true);
			channel.setVibrationPattern(new long[] {
					1000,
					1000,
					1000,
					1000,
					1000
			});

			channel.setSound(getTone(), Notification.AUDIO_ATTRIBUTES_DEFAULT);
			notificationManager.createNotificationChannel(channel);
			Log.i("sajs", "sadajksd");
		}
	}

	void sendNotification(String from, String msg)
	{
		if (!notificationEnabled)
			return;
		String jid = from;
		if (dsName.containsKey(jid))
			jid = dsName.get(jid);
		// Lines pile up here until cancelNotification clears them, so the big-text view shows
		// every message since the last cancel.
		notificationText += jid + "  " + msg + "\n";
		int count = getTotalUnReadCount();
		String m = count + " New Messages";
		String ticker = jid + "  " + msg;

		Intent i = new Intent(this, CBContactList.class);
		i.putExtra("HaveChat", true);
		PendingIntent p = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder b = new NotificationCompat.Builder(this, channelId);
		b.setContentIntent(p).setTicker(ticker).setWhen(0)
				.setAutoCancel(true)
				.setContentTitle(m)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
				.setContentText(notificationText);

		// The placeholder is compared by reference, so only a real avatar becomes the large icon.
		if (CacheData.getCachedAvatar(from) != emptyAvater)
			b.setLargeIcon(CacheData.getCachedAvatar(from));
		b.setSmallIcon(R.drawable.notification_icon);

		if (soundEnabled)
			b.setSound(getTone());

		if (vibrateEnabled)
			b.setVibrate(new long[] {
					1000,
					1000,
					1000,
					1000,
					1000
			});

		// Because the id is fixed at 1, each new message replaces the earlier notification instead
		// of adding another.
		notificationManager.notify(1, b.build());
	}

	Uri getTone()
	{
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// "tone" holds a URI string. When it is absent, the system default notification sound is
		// used.
		String s = preference.getString("tone", null);
		if (s == null)
			return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		else
			return Uri.parse(s);
	}

	public void loadSettings()
	{
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		CBApplication.soundEnabled = preference.getBoolean("sound", true);
		CBApplication.notificationEnabled = preference.getBoolean("notification", true);
		CBApplication.vibrateEnabled = preference.getBoolean("vibration", false);
	}

	void loadStatus()
	{
		SharedPreferences sp = getSharedPreferences("savedValues", MODE_PRIVATE);
		CBContactList.CURR_STATUS = sp.getInt("status", CBContactList.STATUS_AVAILABLE);
		CBContactList.statusMesage = sp.getString("statusMsg", "");
	}

	public void cancelNotification()
	{
		notificationManager.cancelAll();
		notificationText = "";
	}

	void soundAndVibration()
	{
		if (soundEnabled) {
			MediaPlayer player = MediaPlayer.create(this, R.raw.chat_sound);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
		if (vibrateEnabled) {
			Vibrator v = (Vibrator) CBApplication.this.getSystemService(VIBRATOR_SERVICE);
			v.vibrate(500);
		}
	}

	public static String getDsName(String user)
	{
		// indexOf > 0 means a jid with no '@', or one starting with '@', is looked up whole.
		if (user.indexOf('@') > 0)
			user = user.substring(0, user.indexOf('@'));
		return dsName.containsKey(user) ? dsName.get(user) : user;
	}

	public void initConnection(XMPPConnection connection)
	{
		chatmanager = connection.getChatManager();
		chatmanager.addChatListener(CBApplication.this);
	}

	public void setConnection(XMPPConnection connection)
	{
		isConnected = true;
		this.connection = connection;
		CBApplication.USER = this.connection.getUser().substring(0, this.connection.getUser().indexOf('@'));
		CacheData.addUserToLoadAvater(USER, CBApplication.this, this.connection);
		Log.i(TAG, "User : " + USER);
	}

	@Override
	public void chatCreated(Chat chat, boolean createdLocally)
	{
		// Keeps one Chat per participant string. A repeat, which Smack now hands that participant's
		// messages to, is new and gets the listener once.
		for (Chat c : chats)
			if (c.getParticipant().equals(chat.getParticipant()))
			{
				chat.addMessageListener(this);
				return;
			}
		Log.i(TAG, "Chat ctreted CBapp :" + chat.getParticipant());
		chats.add(chat);
		chat.addMessageListener(this);
	}

	@Override
	public void processMessage(Chat chat, Message message)
	{
		String from = chat.getParticipant();
		// Room traffic is handled by the packet listener from collectMucPackets, not here.
		if (from.indexOf("conference") >= 0)
			return;
		from = from.substring(0, from.indexOf('@'));
		if (message.getBody() != null) {
			String body = CacheData.getSmiledText(message.getBody());
			setUnreadForUser(from);
			newChatMessage(chat, from, body, "recieved_packet");
			sendNewMessageBroadcast(from);
			Log.i(TAG, "New msg :" + body);
		}
	}

	public void newChatMessage(Chat chat, final String from, String body, String packetId)
	{
		// isChatExists matches by local part (or room nickname), ignoring domain and resource.
		if (!isChatExists(chat))
			chatmanager.createChat(chat.getParticipant(), null);
		if (body == null)
			return;
		final String user = chat.getParticipant().substring(0, chat.getParticipant().indexOf('@'));
		CBMessage m = new CBMessage(body, from, user);
		m.setUnreadCount(getUnreadForUser(user));
		// conChats holds one entry per bare jid. The old entry for any resource of the same
		// contact is removed before the newest message is stored.
		removeChat(chat.getParticipant());
		conChats.put(chat.getParticipant(), m);

		// No notification for room chats, for the open chat, or while the app is in front. In
		// those cases only sound and vibration play, and only for messages not sent by USER.
		if (chat.getParticipant().indexOf("conference") >= 0 || currChat.equals(user) || isCbinFront)
		{
			if (!from.equals(USER))
				soundAndVibration();
		} else {
			sendNotification(from, body);
		}
		HistoryDS.addMessage(body, user, from, getUnreadForUser(user), packetId);
	}

	void removeChat(String chat)
	{
		String key = null;
		for (String k : conChats.keySet())
			if (getJidWithoutResource(chat).equals(getJidWithoutResource(k)))
			{
				key = k;
				break;
			}
		if (key != null)
			conChats.remove(key);
	}

	String getJidWithoutResource(String jid)
	{
		if (jid.indexOf('/') > 0)
			return jid.substring(0, jid.lastIndexOf('/'));
		return jid;
	}

	public boolean isChatExists(Chat chat)
	{
		for (Chat c : chats)
			if (isSameUser(c.getParticipant(), chat.getParticipant()))
				return true;
		return false;
	}

	public boolean isChatExists(String jid)
	{
		for (Chat c : chats)
			if (isSameUser(c.getParticipant(), jid))
				return true;
		return false;
	}

	public static Chat getChat(String jid)
	{
		for (Chat c : chats)
			if (isSameUser(c.getParticipant(), jid))
				return c;
		return null;
	}

	static String getExactUserName(String user)
	{
		if (user.indexOf("conference") >= 0)
			return user.substring(user.lastIndexOf('/') + 1);
		return user.substring(0, user.indexOf('@'));
	}

	public static boolean isSameUser(String from, String to)
	{
		from = getExactUserName(from);
		to = getExactUserName(to);
		return from.equals(to);
	}

	public static ArrayList<CBMessage> getActiveContactChats()
	{
		ArrayList<CBMessage> oneChat = new ArrayList<CBMessage>();
		for (String key : conChats.keySet())
			if (key.indexOf("conference") < 0)
				oneChat.add(conChats.get(key));
		return oneChat;
	}

	public MultiUserChat getMuc(String roomId)
	{
		// Only one room is held at a time. roomId is ignored until leftRoom sets roomChat back to
		// null.
		if (roomChat != null)
			return roomChat;
		roomChat = new MultiUserChat(connection, roomId + "@conference." + SERVICE);
		collectMucPackets(roomChat, roomChat.getRoom());
		return roomChat;
	}

	void collectMucPackets(MultiUserChat muc, final String room)
	{
		// Drops the previous room listener so packets reach only one listener.
		if (listener != null)
			connection.removePacketListener(listener);
		// PacketTypeFilter(Packet.class) matches every packet type. In effect the filter is "from
		// contains the room jid".
		AndFilter type = new AndFilter(new OrFilter(new PacketTypeFilter(Packet.class),
				new PacketTypeFilter(Presence.class)),
				new FromContainsFilter(muc.getRoom()));
		connection.createPacketCollector(type);

		listener = new PacketListener()
		{
			@Override
			public void processPacket(final Packet packet)
			{
				try
				{
					// Presences go to newPresence and everything else to processPacket, which
					// casts to Message. A packet that is not a Message throws there, and the empty
					// catch swallows it.
					if (packet instanceof Presence)
					{
						Presence p = (Presence) packet;
						CBApplication.this.newPresence(p, room);
					}
					else
					{
						CBApplication.this.newMsgMucPacket(packet);
					}
				} catch (Exception e)
				{
				}
			}
		};
		connection.addPacketListener(listener, type);
	}

	void newMsgMucPacket(Packet packet)
	{
		processPacket(packet);
	}

	public ArrayList<CBMessage> getCachedRoomChat(MultiUserChat roomChat)
	{
		return roomMsg;
	}

	void newPresence(Presence p, String room)
	{
		Presence.Type t = p.getType();
		// The nickname is taken after the last '/' of the occupant jid.
		String jid = p.getFrom().substring(p.getFrom().lastIndexOf('/') + 1);

		String m = "";
		if (t == Presence.Type.available)
		{
			m = jid + " Joined Room";
			CacheData.addUserToLoadAvater(jid, CBApplication.this, connection);
			if (!roomUsers.contains(jid))
				roomUsers.add(jid);
		} else if (t == Presence.Type.unavailable)
		{
			m = jid + " left Room";
			if (roomUsers.contains(jid))
				roomUsers.remove(jid);
			// Our own unavailable presence means we have left. Room state is cleared and no "left
			// Room" line is posted.
			if (jid.equals(USER))
			{
				leftRoom();
				return;
			}
		}
		addMucMessage(room, m, jid, true);
	}

	void leftRoom()
	{
		if (roomChat != null)
			roomChat.leave();
		roomUsers.clear();
		roomMsg.clear();
		Main.CURR_ROOM = null;
		roomChat = null;
		Log.i(TAG, "Left from room");
	}

	@Override
	public void processPacket(Packet packet)
	{
		if (packet == null)
			return;
		Message message = (Message) packet;
		if (message != null && message.getBody() != null)
		{
			// Cuts at the first '/', so a nickname containing '/' keeps all of its parts.
			String jid = packet.getFrom().substring(packet.getFrom().indexOf('/') + 1);
			String m = jid + " : " + CacheData.getSmiledText(message.getBody());
			addMucMessage(packet.getFrom(), m, jid, false);
		}
	}

	void addMucMessage(String user, String msg, String from, boolean status)
	{
		// Trimming happens before the add, so the list holds at most MSG_LIMIT + 1 = 101 entries
		// afterwards.
		while (roomMsg.size() > MSG_LIMIT)
			roomMsg.remove(0);
		CBMessage rm = new CBMessage(msg, from, user);
		rm.setRoomChatStatus(status);
		roomMsg.add(rm);

		sendBroadcast(new Intent(NEW_ROOM_MSG));
	}

	public void setUnreadForUser(String user)
	{
		// The first message sets the count to 1; each later one adds 1.
		if (msgCount.get(user) == null)
			msgCount.put(user, 1);
		else
			msgCount.put(user, msgCount.get(user) + 1);
	}

	public static void initUnreadForUser(String user, int count)
	{
		msgCount.put(user, count);
	}

	public static void clearMessageForUser(String user)
	{
		msgCount.remove(user);
		HistoryDS.clearUnead(user);
	}

	public static int getUnreadForUser(String user)
	{
		return msgCount.get(user) == null ? 0 : msgCount.get(user);
	}

	/**
	 * Sums all per-user counts, e.g. {a:2, b:3} → 5.
	 */
	public static int getTotalUnReadCount()
	{
		int count = 0;
		for (String k : msgCount.keySet())
			count += msgCount.get(k);
		return count;
	}

	void sendNewMessageBroadcast(String user)
	{
		Intent i = new Intent(NEW_MSG);
		i.putExtra(MSG_FROM, user);
		sendBroadcast(i);
		Log.i(TAG, "Msg braodcast send");
	}
}
