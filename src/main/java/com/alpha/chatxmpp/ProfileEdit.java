/*
 * Fills the form from CBContactList's static status fields. Saving writes the values back there
 * and into the "savedValues" preferences. If the shared ConnectionHandler is connected, it also
 * sends a presence so contacts see the change; then the screen closes.
 */
package com.alpha.chatxmpp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Edits the user's own status and status message. The spinner's positions are the
 * CBContactList.STATUS_* values; saving stores them where CBApplication.loadStatus reads them and
 * sends the new presence.
 */
public class ProfileEdit extends Activity implements View.OnClickListener {

	Spinner status;
	EditText statusMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String user = getIntent().getStringExtra("USER");
		setContentView(R.layout.profile_edit);
		setTitle("Edit Profile");
		((ImageView) findViewById(R.id.avatar)).setImageBitmap(CacheData.getCachedAvatar(user));
		((TextView) findViewById(R.id.tvUserName)).setText(CBApplication.getDsName(user));
		status = (Spinner) findViewById(R.id.spStatus);
		// The stored status number is used directly as the spinner position, so reordering the
		// spinner's entries would change what each saved number means.
		status.setSelection(CBContactList.CURR_STATUS);
		statusMsg = (EditText) findViewById(R.id.etStatusMsg);
		statusMsg.setText(CBContactList.statusMesage);
		findViewById(R.id.butSave).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The static fields are updated before the presence is sent, since sendPresencePacket is
		// called with no arguments.
		CBContactList.CURR_STATUS = status.getSelectedItemPosition();
		CBContactList.statusMesage = statusMsg.getText().toString();
		SharedPreferences.Editor editor = getSharedPreferences("savedValues", MODE_PRIVATE).edit();
		editor.putInt("status", CBContactList.CURR_STATUS);
		editor.putString("statusMsg", CBContactList.statusMesage);
		// commit writes synchronously, so the values are on disk before the screen finishes.
		editor.commit();
		ConnectionHandler handler = ConnectionHandler.getInstance(this);
		// Offline, the values are only saved; nothing here sends them later.
		if (handler.isConnected())
			handler.sendPresencePacket();
		finish();
	}
}
