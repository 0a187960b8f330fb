/*
 * Shows one contact's profile: display name, cached avatar, presence icon and status message, all
 * taken from the launching intent's extras and the avatar cache. Tapping the avatar opens it
 * full-size. The chat button turns the user into a full address with a "/Smack" resource, creates
 * an XMPP chat through the bound service's connection if the application has none for it, opens
 * the chat screen and closes this one. The binder that chat creation reads is filled in by the
 * connection callback after onResume binds the service.
 */
package com.alpha.chatxmpp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ProfileView extends Activity  implements View.OnClickListener {

	CBApplication app;
	private CBService.MyBinder binder;
	/**
	 * Bare or full user id from the required "USER" extra; it drives the title, the avatar lookup
	 * and the chat address.
	 */
	public String user = null;
	/**
	 * Optional "CHATID" extra; when present it becomes the target of a newly created chat instead
	 * of the computed address.
	 */
	String chatId = null;
	Button butChat;
	ImageView avatar,statusIv;
	AvatarDialog ad;

	private final ServiceConnection mServConn = new CBServiceConnection();
	private boolean mBinded;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		Bundle bd = getIntent().getExtras();
		// Only "USER" is required; without it the activity finishes before any layout is set, so
		// none of the view fields are assigned.
		if(bd != null && bd.getString("USER")!=null)
		{
			user = bd.getString("USER");
			chatId = bd.getString("CHATID");
			setContentView(R.layout.profile_view);
			setTitle(CBApplication.getDsName(user));
			app = (CBApplication)getApplication();
			getActionBar().setDisplayHomeAsUpEnabled(true);
			Log.i("Profile view", user);
			avatar = (ImageView)findViewById(R.id.avatar);
			avatar.setOnClickListener(this);
			statusIv = (ImageView)findViewById(R.id.ivStatus);
			// The STATUS extra is a drawable resource id, and the offline icon is used when it is
			// absent.
			statusIv.setImageResource(bd.getInt("STATUS", R.drawable.presence_offline));
			String statusM = bd.getString("STATUSMSG","");
			TextView tvSM = (TextView)findViewById(R.id.tvStatusMsg);
			if(TextUtils.isEmpty(statusM))
				tvSM.setText("No Status");
			else
				tvSM.setText(statusM);
			butChat = (Button)findViewById(R.id.butChat);
			butChat.setOnClickListener(this);
			showProfile();
		}
		else
			finish();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==avatar.getId())
			showAvatar();
		else if(v.getId()==butChat.getId())
			{
			String specified = getUserIdToChat(user) + "/Smack";
			createNewChat(specified);
			finish();
			}
	}
	
	
	void createNewChat(String specified)
	{
		// Creation is skipped when the application already tracks a chat for this full address.
		// Any exception from creation is caught, so startChat runs in every case.
		if(!app.isChatExists(specified))
		{
			Log.i("newChat", "Chat creating");
			try {
				
				// With a chatId, the chat is created under that id, but the chat screen is still
				// opened with the computed address.
				if(chatId != null){
					binder.getConnection().getChatManager().createChat(chatId, null);
				}
				else
				{
				binder.getConnection().getChatManager().createChat(specified, null);
				}
				
				} catch (Exception e)
				{
				}
		}
		startChat(specified);
		
	}
	void startChat(String user)
	{
		Intent ch = new Intent(getBaseContext(),ChatActivity.class);
		ch.putExtra("USER", user);
		startActivity(ch);
	}
	
	
	String getUserIdToChat(String uname)
	{
		// Only an '@' after the first character counts as a domain, so "@x" is treated as bare and
		// becomes "@x@" + SERVICE.
		int index = uname.indexOf('@');
		if(index > 0)
			return uname;
		return uname + "@" + CBApplication.SERVICE;
	}
	void showAvatar()
	{
		// This is an identity check against the shared placeholder bitmap, so no dialog opens for
		// users without a real avatar.
		if(CacheData.getCachedAvatar(user)==CBApplication.emptyAvater)
			return;
		
		ad = new AvatarDialog(ProfileView.this, user);
	    ad.show();
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	// app icon in action bar clicked; go home
        	finish();
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	@Override
    protected void onResume() {
    	super.onResume();
    	// mBinded keeps bindService's result so that onPause unbinds only after a bind that was
    	// accepted.
    	mBinded = bindService(new Intent(this, CBService.class), mServConn, BIND_AUTO_CREATE);
    	
    }
    @Override
    protected void onPause() {
        super.onPause();
        if(mBinded)
        	unbindService(mServConn);
    }
    private class CBServiceConnection implements ServiceConnection {

		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (CBService.MyBinder) service;
			// The screen closes when the service reports no live connection, although mBinded is
			// still set to true.
			if(!binder.isConnected())
				finish();
			mBinded = true;
		}

		public void onServiceDisconnected(ComponentName name) {
			binder = null;
			mBinded = false;
		}

	}
    
    void showProfile()
    {
    	avatar.setImageBitmap(CacheData.getCachedAvatar(user));
    	TextView tvUn = (TextView)findViewById(R.id.tvUserName);
    	tvUn.setText(CBApplication.getDsName(user));
    }
    
    
    public class AvatarDialog extends Dialog
 	{
 		ImageView iv;
 		
 		public AvatarDialog(Context context, String user)
 		{
 			super(context,R.style.Transparent);
 			setContentView(R.layout.avatar_full);
 	    	
 			iv = (ImageView)findViewById(R.id.profile_pic);
 	    	iv.setImageBitmap(CacheData.getCachedAvatar(user));
 			
 		}
 	}

}
