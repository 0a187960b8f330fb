/*
 * Keeps the app's one XMPP connection: connectAsync stores credentials and logs in on a background
 * thread, connect builds a fresh connection and wires listeners, and checkConnection, reached from
 * GcmService's periodic ping, rebuilds it after a drop because Smack's own reconnection is off.
 * State reaches the rest of the app by broadcast: LOGIN with extra isConnected, and MSG_STATUS
 * with status and packetID once a chat message is sent. A joined group chat room is left when the
 * connection closes and after a reconnect.
 */
package com.alpha.chatxmpp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import java.util.TimerTask;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class ConnectionHandler implements ConnectionListener {
    Context context;
    public static final String LOGIN = "CONNECTED";
    public static final String MSG_STATUS = "MESSAGESTATUS";
    public XMPPConnection connection;
    public boolean isLoggedIn = false;
    public String uname = "";
    public String password = "";
    /**
     * Read once connect returns inside connectAsync; when true the new connection is dropped and
     * no broadcast is sent.
     */
    public boolean isCancelled = false;
    CBApplication app;

    private static ConnectionHandler connectionHandler;
    private static final String TAG = "ConnectionHandler";


    public ConnectionHandler(Context appContext) {
        context = appContext;
        app = (CBApplication) context.getApplicationContext();
    }

    /**
     * The context of the first call is the one kept for broadcasts and preferences.
     */
    public static ConnectionHandler getInstance(Context context) {
        if (connectionHandler == null) {
            connectionHandler = new ConnectionHandler(context);
            Log.i(TAG, " created");
        }
        return connectionHandler;
    }

    public boolean isLoggedIn() {
        // Reads the stored gcmLoggedIn flag, false if absent, not the isLoggedIn field.
        SharedPreferences pref = context.getSharedPreferences("savedValues", Context.MODE_PRIVATE);
        return pref.getBoolean("gcmLoggedIn", false);
    }

    void closeConnection() {
        // The thread closes the connection of now; createConnection puts a new one in the field.
        final XMPPConnection old = connection;
        // Disconnect runs on its own thread so the caller does not wait on the network; its errors
        // are dropped.
        Thread a = new Thread(new Runnable() {
            @Override
            public void run() {
                if (old != null) {
                    try {
                        old.disconnect();
                    } catch (Exception ex) {
                    }
                }
            }
        });
        a.start();
    }

    public boolean isConnected() {
        // A socket that is connected but not yet logged in counts as down.
        return connection != null && connection.isConnected() && connection.isAuthenticated();
    }

    void checkConnection() {
        // The current state is broadcast first, so listeners hear of a drop even without a network
        // to reconnect on.
        if (isLoggedIn) {
            sendConnectionBroadCast();
            if (LoginActivity.isNetworkAvailable(context))
                reconnect();
        }
    }


    public void reconnect() {
        try {
            // This return also skips the broadcast at the end; only an actual reconnect attempt
            // broadcasts.
            if (isConnected())
                return;

            connect();
            checkMuc();

        } catch (Exception ex) {
            Log.e(TAG, "Error while reconnecting asynchronously", ex);
        }
        sendConnectionBroadCast();
    }

    void createConnection() {
        if (connection != null)
            closeConnection();

        ConnectionConfiguration config = new AndroidConnectionConfiguration(
                CBApplication.HOST, 5222, CBApplication.SERVICE);
        // With automatic reconnection off, a dropped connection stays down until connect runs
        // again via checkConnection or connectAsync; 5222 is the standard XMPP client port.
        config.setReconnectionAllowed(false);
        connection = new XMPPConnection(config);
        app.initConnection(connection);
        CBApplication.chats.clear();
    }

    /**
     * Steps run in order: connect before login, and listeners and presence only after login
     * succeeds; a failure throws before the later steps, leaving the new, possibly unauthenticated
     * connection in the field.
     */
    void connect() throws Exception {
        Log.i(TAG, "Connecting");
        createConnection();
        connection.connect();
        Log.i(TAG, "Logging In un = " + uname);
        connection.login(getUnWithDomain(uname), password);
        app.setConnection(connection);
        addSubscriptionListener();
        addConnListener();
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
        sendPresencePacket();
        listenSendingPackets();
    }

    String getUnWithDomain(String username) {
        // With isGoogle set, @ and SERVICE are appended, e.g. user and service S give user@S;
        // otherwise the name is used as given.
        if(CBApplication.isGoogle)
            return username+"@"+CBApplication.SERVICE;
        else
            return username;
    }

    void listenSendingPackets() {
        PacketListener packetListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Message msg = (Message) packet;
                if (msg.getPacketID() != null) {
                    // Each outgoing chat message with a packet id is marked status 2 in the
                    // history and announced by MSG_STATUS, so screens can find the row by packet
                    // id.
                    HistoryDS.setMessageStatus(msg.getPacketID(), 2);
                    sendMsgSendBroadCast(2, msg.getPacketID());
                    Log.i(TAG, "send success packet id " + msg.getPacketID());
                }
            }
        };
        PacketFilter filter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return packet instanceof Message && ((Message) packet).getType().equals(Message.Type.chat);
            }
        };
        connection.addPacketSendingListener(packetListener, filter);
    }

    void sendMsgSendBroadCast(int status, String packetId) {

        Intent intent = new Intent(MSG_STATUS);

        // adding data to intent
        intent.putExtra("status", status);
        intent.putExtra("packetID", packetId);

        context.sendBroadcast(intent);
    }


    /**
     * uname and password go into fields because connect and later reconnects read them there. A
     * failed connect is only logged and still ends in a LOGIN broadcast reporting false, unless
     * isCancelled was set meanwhile, in which case the connection is disconnected quietly and
     * nothing is broadcast.
     */
    public final void connectAsync(String userName, String password)
            throws RemoteException {

        uname = userName;
        this.password = password;
        isCancelled = false;

        Thread a = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    connect();
                    Log.i(TAG, "reConnection Success " + CBApplication.HOST);
                } catch (Exception ex) {
                    Log.e(TAG, "Error while connecting asynchronously", ex);
                }
                if (isCancelled) {
                    try {
                        connection.disconnect();
                    } catch (Exception ex) {
                    }
                    return;
                }
                isLoggedIn = isConnected();
                // On success the login is persisted for GcmService's ping, history is loaded into
                // memory and the periodic check is scheduled.
                if (isLoggedIn) {
                    saveLoggedIn();
                    HistoryDS.loadChat();
                    GcmService.scheduleRepeat(context);
                }
                sendConnectionBroadCast();
            }
        });
        a.start();
    }

    void saveLoggedIn() {
        SharedPreferences preferences = context.getSharedPreferences("savedValues", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isLoggedIn", true);
        editor.commit();
        Log.i(TAG, "Login Saved ");
    }

    void addConnListener() {
        connection.addConnectionListener(this);
    }

    void sendConnectionBroadCast() {

        Intent intent = new Intent(LOGIN);
        intent.putExtra("isConnected", isConnected());

        context.sendBroadcast(intent);
    }

    void addSubscriptionListener() {
        PacketListener myListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Presence presence = (Presence) packet;
                Log.i(TAG, "Con added " + presence.toXML());
                // The sender text before '@' becomes the user name, e.g. name@domain/resource
                // gives name, which addContact then adds under SERVICE.
                addContact(presence.getFrom().substring(0, presence.getFrom().indexOf('@')));
            }
        };

        PacketFilter myFilter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return packet instanceof Presence
                        && ((Presence) packet).getType().equals(Presence.Type.subscribe);
            }
        };

        connection.addPacketListener(myListener, myFilter);
    }

    public void addContact(String uname) {
        if (!isConnected())
            return;
        try {
            Roster roster = connection.getRoster();
            roster.createEntry(uname + "@" + CBApplication.SERVICE, null, null);
            Log.i(TAG, "Contact added " + uname);
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }

    void checkMuc() {
        // If leave throws, roomChat stays set and a later call tries again.
        if (app.roomChat != null) {
            try {
                app.roomChat.leave();
                app.roomChat = null;
            } catch (Exception ex) {
            }
        }
    }


    void sendPresencePacket() {
        Presence presence = new Presence(Presence.Type.available);

        // away maps to mode away, busy to dnd, available to available; any other value sends type
        // unavailable, so the user appears offline. The status message is set in every case.
        switch (CBContactList.CURR_STATUS) {
            case CBContactList.STATUS_AWAY:
                presence.setMode(Presence.Mode.away);
                break;
            case CBContactList.STATUS_BUSY:
                presence.setMode(Presence.Mode.dnd);
                break;
            case CBContactList.STATUS_AVAILABLE:
                presence.setMode(Presence.Mode.available);
                break;
            default: //offline
                presence.setType(Presence.Type.unavailable);
        }

        presence.setStatus(CBContactList.statusMesage);
        connection.sendPacket(presence);
    }

    @Override
    public void connectionClosed() {
        // Both clean and error closes notify listeners and leave the room; reconnecting is left to
        // checkConnection.
        sendConnectionBroadCast();
        checkMuc();
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        sendConnectionBroadCast();
        checkMuc();
    }

    @Override
    public void reconnectingIn(int i) {

    }

    @Override
    public void reconnectionSuccessful() {

    }

    @Override
    public void reconnectionFailed(Exception e) {

    }

    private class mainTask extends TimerTask {
        public void run() {
            Log.i(TAG, "Timer Executed");
            checkConnection();
        }
    }

}
