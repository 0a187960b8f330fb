/*
 * Shows the privacy_policy string in a padded TextView inside a ScrollView, built in code without
 * a layout file, so long text can scroll.
 */
package com.alpha.chatxmpp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the app's privacy policy.
 */
public class Policy extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Privacy Policy");
		TextView tv = new TextView(this);
		tv.setPadding(32, 32, 32, 32);
		tv.setText(R.string.privacy_policy);
		ScrollView sv = new ScrollView(this);
		sv.addView(tv);
		setContentView(sv);
	}
}
