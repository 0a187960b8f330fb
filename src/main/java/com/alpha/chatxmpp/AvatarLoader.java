package com.alpha.chatxmpp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Background loader that empties the CacheData queue of pending jids. The constructor starts its
 * own thread, so creating an instance is enough to start loading.
 */
public class AvatarLoader implements Runnable {
	public static final String NEW_AVATAR = "NEWAVATAR";
	Context context;
	XMPPConnection conn;
	
	public AvatarLoader(Context context,XMPPConnection conn) {
		this.context=context;
		this.conn=conn;
		new Thread(this).start();
	}
public static boolean isRunning=false;
	void newAvatar(String user){
		Intent intent=new Intent(NEW_AVATAR);
		// USER holds only the local part, so the jid is compared in that form. Receivers use this
		// extra to tell the logged-in user's own avatar from a contact's.
		intent.putExtra("isProifile", user.equals(CBApplication.USER));
		context.sendBroadcast(intent);
	}
	@Override
	public void run() {
		isRunning=true;
		// Loads while jids are pending and the network is up. Otherwise it sleeps 10 s at least
		// once, and keeps sleeping until the network is back, then checks the queue again.
		do {
			if (LoginActivity.isNetworkAvailable(context)
					&& CacheData.havePendingJid()) {
				try {
					loadNext();
				} catch (Exception e) {
				}
			} else {
				// wait at least once, then until the network is back
				do {
					try {
						Thread.sleep(10000);
					} catch (Exception e) {
					}
				} while (!LoginActivity.isNetworkAvailable(context));
			}
		} while (CacheData.havePendingJid());
		isRunning=false;
		Log.i("AvatarLoader", "Finished");
	}

	void loadNext() throws Exception {
		String jid = CacheData.getNextPendingJid();
		if (jid != null) {
			if(CBApplication.isNimbuzz){
				loadAvatarNim(jid);
			}else{
				loadAvatarVcard(jid);
			}
		}
	}

	void loadAvatarVcard(String jid) throws Exception{
		VCard card = new VCard();
		card.load(conn, jid + "@" + CBApplication.SERVICE);
		byte[] b = card.getAvatar();
		Bitmap bitmap =null;
		try{
			bitmap = BitmapFactory.decodeByteArray(b, 0,
				b.length);
		}catch (Exception e) {}
		// Data that can't be decoded caches the shared placeholder and sends no broadcast. Only a
		// decoded bitmap triggers NEW_AVATAR.
		if (bitmap == null)
			CacheData.avaters.put(jid, CBApplication.emptyAvater);
		else {
			CacheData.avaters.put(jid, bitmap);
			newAvatar(jid);
			
		}
	}
	
	void loadAvatarNim(String jid) {
		URL url = getNextUrlToDownload(jid);
		if (url != null) {
			Bitmap bitmap = CacheData.readBitmapFromNetwork(url);
			if (bitmap == null)
				CacheData.avaters.put(jid, CBApplication.emptyAvater);
			else {
				CacheData.avaters.put(jid, bitmap);
				newAvatar(jid);
			}
		}
	}
	public static URL getNextUrlToDownload(String user) {
		try {
			return new URL(CBApplication.avatarRequestBase + user + "@"
					+ CBApplication.SERVICE);
		} catch (MalformedURLException e) {
			return null;
		}
	}

}
