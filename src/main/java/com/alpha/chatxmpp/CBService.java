/*
 * Starts CBService, a bound service that fetches the shared ConnectionHandler in onCreate. Its
 * binder passes each screen's connect, status, connection and close requests to that handler, so
 * every screen that binds drives the same handler.
 */
package com.alpha.chatxmpp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import org.jivesoftware.smack.XMPPConnection;

/**
 * The bound service every screen uses; its binder hands the screens' requests to ConnectionHandler.
 */
public class CBService extends Service {

	private final MyBinder binder = new MyBinder();
	ConnectionHandler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set once at creation; every binder method dereferences it, which relies on Android
		// running onCreate before onBind.
		handler = ConnectionHandler.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class MyBinder extends Binder {

		public void connect(String uname, String pw) throws RemoteException {
			handler.connectAsync(uname, pw);
		}

		public boolean isConnected() {
			return handler.isConnected();
		}

		public boolean isCancelled() {
			return handler.isCancelled;
		}

		public XMPPConnection getConnection() {
			return handler.connection;
		}

		public void closeConnection() {
			handler.closeConnection();
		}
	}
}
