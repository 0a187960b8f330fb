/*
 * Main screen after login, showing a swipeable contacts page and an active-chats page that stay in
 * step with the action bar tabs. In onResume it binds to CBService and registers a broadcast
 * receiver, and onPause undoes both. Once the binder reports a connection, it reads the Smack
 * roster through the binder, filters it by the search text, sorts it by status and posts a fresh
 * adapter to the contacts list. Roster listener callbacks, search edits and "CONNECTED" broadcasts
 * all go through refreshRoster, which merges bursts of requests into one delayed rebuild. The chat
 * page is rebuilt from CBApplication's active chats on resume and on "NEW_MESSAGE" broadcasts, and
 * long clicks on either list open action dialogs.
 */
package com.alpha.chatxmpp;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * One instance handles tabs, item clicks, long clicks, header clicks and roster events. Item
 * events from both lists come to the same methods, which tell the lists apart by comparing the
 * parent's view id.
 */
@SuppressWarnings("deprecation")
public class CBContactList extends FragmentActivity implements
		ActionBar.TabListener, AdapterView.OnItemClickListener, View.OnClickListener,
		RosterListener, AdapterView.OnItemLongClickListener {

	private static final String TAG = "ContactList";

	/**
	 * Set in onServiceConnected and cleared on disconnect and in onPause. Methods that use the
	 * connection check isConnected or null first.
	 */
	private CBService.MyBinder binder;
	/**
	 * onPause unbinds only while this is true, so the service is never unbound twice.
	 */
	private boolean mBinded = false;
	private final ServiceConnection mServConn = new CBServiceConnection();

	/**
	 * The roster last read in doRefreshRoster. This activity is registered on it as a listener
	 * until onPause removes it.
	 */
	private Roster roster;
	/**
	 * Filtered, sorted snapshot behind the contacts adapter. Click positions index into it
	 * directly, so it must match what the adapter shows.
	 */
	private ArrayList<CBRoster> contactList = new ArrayList<CBRoster>();
	private CbReceiver cbReceiver;

	/**
	 * Shown under the user's own name. An empty value shows "No Status Set".
	 */
	public static String statusMesage = "";

	CBApplication app;
	ViewPager mViewPager;

	/**
	 * Active chats behind the chat adapter. Click positions index into it.
	 */
	ArrayList<CBMessage> tabs = new ArrayList<CBMessage>();
	ListView con_list = null, chat_list = null;
	SearchView search;

	/**
	 * Time in milliseconds before which further refresh requests are dropped.
	 */
	long rosterRefesh = 0;
	// presence
	public static final int STATUS_OFFLINE = 0;
	public static final int STATUS_AWAY = 1;
	public static final int STATUS_BUSY = 2;
	public static final int STATUS_AVAILABLE = 3;
	/**
	 * setOwnStatusIcon shows the offline icon for any value other than the available, away and
	 * busy constants.
	 */
	public static int CURR_STATUS = STATUS_AVAILABLE;

	/**
	 * Request code for the settings screen, matched in onActivityResult.
	 */
	private static final int SETTINGS = 1015;

	AppSectionsPagerAdapter abPager;
	ImageView ownAvatar;
	ImageView myStatus;

	/**
	 * Created on the main thread in onCreate. Roster callbacks and service callbacks post their UI
	 * work through it.
	 */
	private static Handler handler;

	/**
	 * Inflated once in initView. Shown inside reconnectContainer only while disconnected.
	 */
	View reconnect;
	LinearLayout reconnectContainer;

	boolean isContactsLoaded;

	ProgressDialog dialog;

	AlertDialog alert;

	AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The user stays on this screen only if both the saved flag and the connection handler say
		// they are logged in. Otherwise login opens, and finish() keeps Back from returning here.
		SharedPreferences pref = getSharedPreferences("savedValues",
				MODE_PRIVATE);
		if (!pref.getBoolean("isLoggedIn", false)
				|| !ConnectionHandler.getInstance(CBContactList.this).isLoggedIn) {
			startActivity(new Intent(CBContactList.this, LoginActivity.class));
			finish();
		} else {
			app = (CBApplication) getApplication();
			// Volume keys adjust the music stream while this screen is shown.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			dialog = new ProgressDialog(this);
			dialog.setMessage("Connecting. Please wait...");
			dialog.setCanceledOnTouchOutside(false);
			setOverFlow();
			initView();
			handler = new Handler();
			MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
			loadAd();
		}
	}

	/**
	 * Uses reflection to clear ViewConfiguration's private sHasPermanentMenuKey flag, so the
	 * action bar shows an overflow button even on devices with a hardware menu key. Any reflection
	 * failure is ignored and leaves the default behaviour.
	 */
	void setOverFlow() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Called by ChatListFragment once the chat ListView exists.
	 */
	void setChatClickListener() {
		chat_list.setOnItemClickListener(this);
		chat_list.setOnItemLongClickListener(this);
	}

	/**
	 * Undoes what onResume set up: the service binding, the roster listener, the foreground flag,
	 * the ad and the receiver. The receiver object is kept and registered again on the next
	 * resume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mBinded) {
			unbindService(mServConn);
			binder = null;
		}
		mBinded = false;
		if (roster != null)
			roster.removeRosterListener(this);
		app.isCbinFront = false;

		if (adView != null) {
			adView.pause();
		}
		if (cbReceiver != null)
			unregisterReceiver(cbReceiver);
	}

	/**
	 * A new bind request is sent on every resume; onServiceConnected then refreshes the roster and
	 * the banner.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		sendBindReq();
		initActiveChats();
		app.cancelNotification();
		app.isCbinFront = true;

		if (adView != null) {
			adView.resume();
		}

		if (cbReceiver == null)
			cbReceiver = new CbReceiver();

		// The first three actions are app broadcasts. The last is the platform connectivity
		// broadcast, the same value CbReceiver compares against
		// ConnectivityManager.CONNECTIVITY_ACTION.
		IntentFilter filter = new IntentFilter("CONNECTED");
		filter.addAction("NEW_MESSAGE");
		filter.addAction("NEWAVATAR");
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(cbReceiver, filter);
	}

	/**
	 * Reloads the user's own avatar from CacheData after a profile-avatar broadcast.
	 */
	void profilePicLoaded() {
		ownAvatar.setImageBitmap(CacheData
				.getCachedAvatar(CBApplication.USER));
	}

	/**
	 * Builds the pager and one tab per page. Swiping selects the tab here, and onTabSelected moves
	 * the pager, so each side drives the other.
	 */
	void initView() {
		setContentView(R.layout.contacts_main);
		abPager = new AppSectionsPagerAdapter(getSupportFragmentManager());
		final ActionBar ab = getActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(abPager);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// When swiping between pages, select the
				// corresponding tab.
				ab.setSelectedNavigationItem(position);
			}
		});
		// Each tab gets a custom view rendered by CacheData from the page title. showChats later
		// updates the badge on the second tab.
		for (int i = 0; i < abPager.getCount(); i++) {
			ab.addTab(ab
					.newTab()
					.setCustomView(
							CacheData.renderTabView(getBaseContext(),
									abPager.getPageTitle(i), 0))
					.setTabListener(this));
		}
		// A "HaveChat" extra opens the screen on the chats tab, index 1.
		if (getIntent() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().getBoolean("HaveChat", false))
			ab.getTabAt(1).select();
		isContactsLoaded = false;
		// ------------- reconnectView -----------------------

		reconnect = getLayoutInflater().inflate(R.layout.reconnect, null);

		// ------------- reconnectView -----------------------
		reconnectContainer = (LinearLayout) findViewById(R.id.reconnectContainer);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Keeps the pager on the page that matches the selected tab.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	/**
	 * Inflates the contacts page and hands it to showContacts, which keeps its list and header
	 * views. Any exception, for example a host that is not CBContactList, is swallowed so the page
	 * still appears.
	 */
	public static class ConactsListFragment extends Fragment {
		public ConactsListFragment() {
		}

		@SuppressLint("InflateParams")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v;
			v = inflater.inflate(R.layout.contactlist, container, false);
			try {
				((CBContactList) getActivity()).showContacts(v);
			} catch (Exception e) {
			}
			return v;
		}
	}

	/**
	 * Gives the activity its chat ListView, wires the click handlers and posts a chat refresh.
	 * Errors are swallowed as in the contacts page.
	 */
	public static class ChatListFragment extends Fragment {
		public ChatListFragment() {
		}

		@SuppressLint("InflateParams")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v;
			v = inflater.inflate(R.layout.chatlist, container, false);
			CBContactList activity = null;
			try {
				activity = ((CBContactList) getActivity());
				activity.chat_list = (ListView) v.findViewById(R.id.lvChats);
				activity.setChatClickListener();
				activity.initActiveChats();
			} catch (Exception e) {

			}
			return v;
		}
	}

	/**
	 * Two fixed pages: index 0 is contacts and 1 is chats. getTabAt(1) and
	 * setSelectedNavigationItem(0) elsewhere depend on this order.
	 */
	public class AppSectionsPagerAdapter extends FragmentPagerAdapter {

		public AppSectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			switch (i) {
			case 0:
				return new ConactsListFragment();
			case 1:
				return new ChatListFragment();
			default:
				return new ConactsListFragment();
			}
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return "CONTACTS";
			case 1:
				return "CHATS";
			default:
				return "CHATS";
			}
		}
	}

	/**
	 * The avatar, name and status views all open profile editing through onClick.
	 */
	void showContacts(View v) {

		con_list = (ListView) v.findViewById(R.id.lvContacts);
		con_list.setOnItemClickListener(this);
		con_list.setOnItemLongClickListener(this);
		ownAvatar = (ImageView) v.findViewById(R.id.ivMyAvatar);
		ownAvatar.setOnClickListener(this);
		((TextView) v.findViewById(R.id.tvMyName)).setOnClickListener(this);
		((TextView) v.findViewById(R.id.tvMyStatus)).setOnClickListener(this);
		myStatus = (ImageView) v.findViewById(R.id.ivMyStatus);
	}

	/**
	 * Builds the ad request with two test devices read from string resources.
	 */
	void loadAd() {
		adView = (AdView) findViewById(R.id.adConlist);
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(getString(R.string.test_device))
				.addTestDevice(getString(R.string.test_device1)).build();
		adView.loadAd(adRequest);

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the ad view; it can be null when onCreate redirected to login.
		if (adView != null)
			adView.destroy();
	}

	/**
	 * Posts to the main thread, so callers such as the receiver and the chat fragment can ask for
	 * a refresh without touching views directly.
	 */
	void initActiveChats() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				showChats();
			}
		});
	}

	/**
	 * Sorts by unread count, highest first; for example, counts 0, 3, 1 become 3, 1, 0. The
	 * adapter is set only once the chat page exists, but the badge on tab 1 is always updated,
	 * with failures ignored.
	 */
	void showChats() {
		tabs = CBApplication.getActiveContactChats();
		Collections.sort(tabs, new ChatComparator());
		if (chat_list != null) {
			chat_list.setAdapter(new ChatListAdapter(getBaseContext(), tabs));
			Log.i(TAG, "Chats refreshed ");
		}
		try {
			CacheData.updateTabBadge(getActionBar().getTabAt(1),
					CBApplication.getTotalUnReadCount());
		} catch (Exception e) {
		}
	}

	/**
	 * Compares the second argument to the first, so higher unread counts come first.
	 * Collections.sort is stable, so equal counts keep their source order.
	 */
	public class ChatComparator implements Comparator<CBMessage> {
		@Override
		public int compare(CBMessage message_1, CBMessage message_2) {
			return Integer.valueOf(message_2.getUnreadCount()).compareTo(
					message_1.getUnreadCount());
		}
	}

	/**
	 * Reversed the same way: a contact with status 3 sorts before one with status 1.
	 */
	public class StatusComparator implements Comparator<CBRoster> {
		@Override
		public int compare(CBRoster user_1, CBRoster user_2) {
			return Integer.valueOf(user_2.getStatus()).compareTo(
					user_1.getStatus());
		}
	}

	/**
	 * Shows or hides the reconnect banner. A null binder counts as disconnected.
	 */
	public void checkLogIn() {
		if (!isConnected()) {
			showDisconnected();
		} else {
			showConnected();
		}
	}

	void showConnected() {
		Log.i(TAG, "connected");
		reconnectContainer.removeAllViews();
	}

	void showDisconnected() {
		Log.i(TAG, "No connection");
		// Clearing first means the banner is never added twice; adding a view that already has a
		// parent throws IllegalStateException.
		reconnectContainer.removeAllViews();
		reconnect.setLayoutParams(new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		reconnectContainer.addView(reconnect);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_contactlist, menu);
		// setupSearchView needs this action view to be non-null.
		search = (SearchView) menu.findItem(R.id.search).getActionView();
		setupSearchView();
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The chat rooms item is disabled when CBApplication.isGoogle is set.
		if (CBApplication.isGoogle) {
			menu.findItem(R.id.menu_chatRooms).setEnabled(false);
		} else {
			menu.findItem(R.id.menu_chatRooms).setEnabled(true);
		}
		return super.onPrepareOptionsMenu(menu);

	}

	/**
	 * Every keystroke and every submit switches to the contacts tab and asks for a refresh.
	 * doRefreshRoster reads the query back through getSearchText. Returning false leaves the
	 * default SearchView handling in place.
	 */
	private void setupSearchView() {
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				getActionBar().setSelectedNavigationItem(0);
				refreshRoster();
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				getActionBar().setSelectedNavigationItem(0);
				refreshRoster();
				return false;
			}

		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_add_contact:
			addContact();
			break;
		case R.id.menu_chatRooms:
			joinRoom();
			break;
		case R.id.menu_exit:
			askExit();
			break;
		// The settings result, including logout, is handled in onActivityResult.
		case R.id.menu_sound_onof:
			startActivityForResult(new Intent(CBContactList.this,
					SettingActivity.class), SETTINGS);
		default:
			break;
		}
		return true;
	}

	/**
	 * When disconnected, exit runs at once and ends the process, so the dialog only appears while
	 * connected.
	 */
	void askExit() {
		if (!isConnected())
			exit();
		DialogInterface.OnClickListener ol = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (whichButton == DialogInterface.BUTTON_POSITIVE)
					exit();
			}
		};
		new AlertDialog.Builder(this).setMessage("Do you want to quit App ?")
				.setPositiveButton("Quit", ol).setNegativeButton("Cancel", ol)
				.show();

	}

	/**
	 * Stops the service before killing the process.
	 */
	void exit() {
		stopService(new Intent(this, CBService.class));
		System.exit(0);
	}

	/**
	 * Enters the current room directly when Main.CURR_ROOM is set. Otherwise it opens Main to
	 * choose one.
	 */
	public void joinRoom() {
		if (Main.CURR_ROOM != null) {
			checkAndEnterRoom(Main.CURR_ROOM);
		} else {
			startActivity(new Intent(this, Main.class));
		}
	}

	private void checkAndEnterRoom(String room) {
		if (!isConnected()) {
			Toast.makeText(this, "Not Connected!", Toast.LENGTH_SHORT).show();
			return;
		}
		startRoom(room);
	}

	/**
	 * Any exception here, including a null binder, is caught and reported with a "Failed to Enter
	 * room" toast.
	 */
	public void startRoom(String room) {
		try {

			if (!binder.isConnected()) {
				Log.i(TAG, "Not Connected");
				return;
			}
			Intent intent = new Intent(this, RoomChatActivity.class);
			intent.putExtra("room", room);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Failed to Enter room " + room,
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * USER gets the part before '@'; for example, "ann@host" becomes "ann". CHATID gets the full
	 * id with "/Smack" added. An '@' at index 0 is not stripped, because the check is > 0.
	 */
	public void showProfile(CBRoster roster) {
		String user = roster.getUser();
		if (user.indexOf('@') > 0)
			user = user.substring(0, user.indexOf('@'));
		Intent i = new Intent(getBaseContext(), ProfileView.class);
		i.putExtra("USER", user);
		i.putExtra("STATUS", roster.getStatusDrawableId());
		i.putExtra("STATUSMSG", roster.getStatusMsg());
		i.putExtra("CHATID",
				getUserIdToChat(roster.getUser()) + "/Smack");
		startActivity(i);
	}

	/**
	 * On connect, it stores the binder and refreshes the roster if the service is connected. It
	 * posts checkLogIn so the banner updates on the main thread.
	 */
	private class CBServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (CBService.MyBinder) service;
			mBinded = true;
			if (binder.isConnected())
				refreshRoster();
			handler.post(new Runnable() {
				@Override
				public void run() {
					checkLogIn();
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			binder = null;
			mBinded = false;
		}
	}

	/**
	 * BIND_AUTO_CREATE starts the service if needed. mBinded records whether the request was
	 * accepted, so onPause can unbind even before onServiceConnected runs.
	 */
	void sendBindReq() {
		mBinded = bindService(new Intent(CBContactList.this, CBService.class),
				mServConn, BIND_AUTO_CREATE);
	}

	/**
	 * Fills the header with the cached avatar, user name, status text and status icon. Called
	 * after each contacts rebuild.
	 */
	void showProfile() {
		if (ownAvatar != null)
			ownAvatar.setImageBitmap(CacheData
					.getCachedAvatar(CBApplication.USER));
		TextView tv = (TextView) findViewById(R.id.tvMyName);
		if (tv != null)
			tv.setText("" + CBApplication.USER);
		tv = (TextView) findViewById(R.id.tvMyStatus);
		if (TextUtils.isEmpty(statusMesage))
			tv.setText("No Status Set");
		else
			tv.setText(statusMesage);
		setOwnStatusIcon();
	}

	void setOwnStatusIcon() {
		switch (CURR_STATUS) {
		case STATUS_AVAILABLE:
			myStatus.setImageResource(R.drawable.presence_online);
			break;
		case STATUS_AWAY:
			myStatus.setImageResource(R.drawable.presence_away_small);
			break;
		case STATUS_BUSY:
			myStatus.setImageResource(R.drawable.presence_dnd_small);
			break;
		default:
			myStatus.setImageResource(R.drawable.presence_offline);
			break;
		}
	}

	/**
	 * Throttle. If the current time is past the window, it opens a 500 ms window and schedules one
	 * rebuild after 500 ms; calls inside the window are dropped, because the pending run reads the
	 * latest roster and query. For example, calls at 0, 200 and 450 ms give one rebuild near 500
	 * ms, and a call at 600 ms schedules another near 1100 ms.
	 */
	void refreshRoster() {
		if (rosterRefesh < System.currentTimeMillis()) {
			rosterRefesh = System.currentTimeMillis() + 500;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					doRefreshRoster();
				}
			}, 500);
			Log.i(TAG, "refreshRoster scheduled");
		}
	}

	/**
	 * Runs on the main thread through the handler. Removing the listener before adding it keeps
	 * this activity from being registered twice. Every entry is queued for avatar loading, even
	 * entries the filter hides. Any exception, such as a null binder, is printed and leaves the
	 * old list on screen.
	 */
	void doRefreshRoster() {
		Log.i(TAG, "refreshRoster()");
		try {
			roster = binder.getConnection().getRoster();
			if (roster != null) {
				roster.removeRosterListener(this);
				roster.addRosterListener(this);
				contactList.clear();
				String str = getSearchText();
				for (RosterEntry c : roster.getEntries()) {

					CBRoster s = new CBRoster(c.getUser(), false);
					s.setDisplayMame(c.getName());
					s.setPresence(roster);

					CacheData.addUserToLoadAvater(c.getUser(), this,
							binder.getConnection());
					// Case-insensitive match: query "an" keeps display name "Ann" because both
					// sides are lower-cased.
					if (!TextUtils.isEmpty(str)) {
						if (s.getDisplayMame().toLowerCase().contains(str))
							contactList.add(s);
					} else
						contactList.add(s);

					// Records the roster name under the local part for getDsName lookups; for
					// example, "ann@host" named "Ann" stores "ann" → "Ann".
					if (c.getUser().indexOf('@') > 0
							&& !TextUtils.isEmpty(c.getName())) {
						String key = c.getUser().substring(0,
								c.getUser().indexOf('@'));
						CBApplication.dsName.remove(key);
						CBApplication.dsName.put(key, c.getName());
					}
				}
				Collections.sort(contactList, new StatusComparator());
				refreshConList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the lower-cased query, or null when there is no search view or the query is empty.
	 */
	String getSearchText() {
		if (search != null && !TextUtils.isEmpty(search.getQuery())) {
			return "" + search.getQuery().toString().toLowerCase();
		}
		return null;
	}

	public boolean isConnected() {
		return binder != null && binder.isConnected();
	}

	/**
	 * Saves and restores the list's scroll state around the adapter swap so the position is kept.
	 * Does nothing until the contacts page exists.
	 */
	void refreshConList() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (con_list == null)
					return;
				Parcelable state = con_list.onSaveInstanceState();
				con_list.setAdapter(new ContactListAdapter(CBContactList.this,
						contactList));
				con_list.onRestoreInstanceState(state);
				showProfile();
			}
		});
	}

	/**
	 * All four roster callbacks ignore their arguments and rebuild the whole list through the
	 * throttle.
	 */
	@Override
	public void entriesAdded(Collection<String> addresses) {
		refreshRoster();
	}

	@Override
	public void entriesDeleted(Collection<String> addresses) {
		refreshRoster();
	}

	@Override
	public void entriesUpdated(Collection<String> addresses) {
		refreshRoster();
	}

	@Override
	public void presenceChanged(Presence presence) {
		refreshRoster();
	}

	/**
	 * Redraws both lists so new cached avatars appear, without rebuilding their data.
	 */
	void newAvatar() {
		if (con_list != null && con_list.getAdapter() != null)
			((ContactListAdapter) con_list.getAdapter()).notifyDataSetChanged();
		if (chat_list != null && chat_list.getAdapter() != null)
			((ChatListAdapter) chat_list.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Ignored while disconnected. A chat row prefers the full contact id found by local part and
	 * falls back to the message's jid. A contact row opens the profile.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (!isConnected())
			return;
		if (parent.getId() == chat_list.getId()) {
			String chatid = findChatId(tabs.get(position).getUser());
			if (chatid != null)
				createNewChat(chatid);
			else
				createNewChat(tabs.get(position).getJid());
		} else if (parent.getId() == con_list.getId()) {
			showProfile(contactList.get(position));
		}
	}

	/**
	 * Matches the user against the local part of each contact; for example, "ann" matches
	 * "ann@host" and returns "ann@host/Smack". Returns null when nothing matches.
	 */
	String findChatId(String user) {
		for (CBRoster roster : contactList) {
			if (roster.getUser().indexOf('@') > 0)
				if (user.equals(roster.getUser().substring(0,
						roster.getUser().indexOf('@')))) {
					return roster.getUser() + "/Smack";
				}
		}
		return null;
	}

	/**
	 * Options are matched by label. "Cancel" matches no branch, so it only dismisses the dialog.
	 */
	void contactClick(final RosterEntry c, final CBRoster cbr) {
		final CharSequence[] items = { "Start Chat", "Delete contact",
				"View Profile", "Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose An Action");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				String x = (String) items[item];
				if (x.equals("Start Chat")) {
					createNewChat(getUserIdToChat(c.getUser())
							+ "/Smack");
				} else if (x.equals("Delete contact")) {
					askDeleContact(c);
				} else if (x.equals("View Profile")) {
					showProfile(cbr);
				}
			}
		});
		alert = builder.create();
		alert.show();
	}

	/**
	 * Asks for a name only while the binder is connected.
	 */
	void addContact() {
		if (binder == null || !binder.isConnected()) {
			Toast.makeText(this, "Not connected and logged in",
					Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Add New Contact");
		alert.setMessage("Enter Contact Name");
		final EditText input = new EditText(this);
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				sendAddReq(value);
			}
		});
		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

		alert.show();
	}

	/**
	 * Names shorter than 2 characters are dropped silently. The length check uses the untrimmed
	 * text, so " a" passes. The request runs on its own thread because Android forbids network
	 * calls on the main thread.
	 */
	void sendAddReq(final String uname) {
		if (uname == null || uname.length() < 2)
			return;
		Toast.makeText(CBContactList.this,
				"Add Request Send To " + uname
				, Toast.LENGTH_LONG).show();
		if (binder != null) {
			Thread addThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					ConnectionHandler.getInstance(CBContactList.this).addContact(uname.trim());
				}
			});
			addThread.start();
		}
	}

	/**
	 * The confirmation shows only the part of the id before '@'.
	 */
	void askDeleContact(RosterEntry c) {
		final RosterEntry user = c;
		String us = user.getUser();
		if (us.indexOf('@') > 0)
			us = us.substring(0, us.indexOf('@'));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"Are you sure you want to delete " + us + " from your contacts?")
				.setCancelable(true)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								deleteContact(user);
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog al = builder.create();
		al.show();
	}

	/**
	 * The toast appears before removal. The removal runs in the background on the current roster,
	 * and an XMPPException is only printed.
	 */
	void deleteContact(final RosterEntry c) {
		Toast.makeText(this, c.getUser() + " Deleted From Contacts!", 
				Toast.LENGTH_LONG).show();
		Thread deleteThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					roster.removeEntry(c);
				} catch (XMPPException e) {
					e.printStackTrace();
				}
			}
		});
		deleteThread.start();
	}

	/**
	 * Creates a Smack chat only when the app has none for this id, ignoring failures. The chat
	 * screen opens either way.
	 */
	void createNewChat(String chatwith) {
		if (!app.isChatExists(chatwith)) {
			Log.i(TAG, "Chat creating");
			try {
				binder.getConnection().getChatManager()
						.createChat(chatwith, null);
			} catch (Exception e) {
			}
		}
		startChat(chatwith);
	}

	/**
	 * The display name is looked up by the local part of the id, from StringUtils.parseName.
	 */
	void startChat(String user) {
		Intent i = new Intent(getBaseContext(), ChatActivity.class);
		i.putExtra("USER", user);
		i.putExtra("DISPLAYNAME", CBApplication.getDsName(StringUtils
				.parseName(user)));
		startActivity(i);
	}

	/**
	 * Adds the service domain to bare names; for example, "ann" becomes "ann@" plus SERVICE, while
	 * "ann@host" is returned unchanged.
	 */
	String getUserIdToChat(String id) {
		if (id.indexOf('@') > 0)
			return id;
		return id + "@" + CBApplication.SERVICE;
	}

	/**
	 * Registered only between onResume and onPause, so broadcasts sent while paused are missed;
	 * onResume rebuilds the state instead.
	 */
	private class CbReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("CONNECTED")) {
				if (intent.getBooleanExtra("isConnected", false)) {
					showConnected();
					refreshRoster();
				} else {
					showDisconnected();
				}
			} else if (intent.getAction().equals("NEW_MESSAGE")) {
				initActiveChats();
			} else if (intent.getAction().equals("NEWAVATAR")) {
				// The "isProifile" extra tells the user's own avatar apart from a contact avatar.
				if (intent.getBooleanExtra("isProifile", false)) {
					profilePicLoaded();
				} else {
					newAvatar();
				}
			} else if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				Log.i(TAG, "Network Changed");
				checkLogIn();
			}
		}
	}

	void editProfile(String user) {
		Intent i = new Intent(getBaseContext(), ProfileEdit.class);
		i.putExtra("USER", user);
		startActivity(i);
	}

	/**
	 * Used by the header views only. Opens editing of the user's own profile, and is ignored while
	 * disconnected.
	 */
	@Override
	public void onClick(View v) {
		if (!isConnected())
			return;
		editProfile(CBApplication.USER);
	}

	/**
	 * Removes the stored history, the conChats entry keyed by jid and the msgCount entry keyed by
	 * user, then rebuilds the chat list.
	 */
	void deleteConversation(CBMessage cm) {
		HistoryDS.deleteConvrsation(cm.getUser());

		CBApplication.conChats.remove(cm.getJid());
		CBApplication.msgCount.remove(cm.getUser());
		showChats();
	}

	/**
	 * Acts only when the chat has no unread messages. Setting the count to 1 shows the badge and
	 * moves the chat up in the ChatComparator order.
	 */
	void markUnread(CBMessage cm) {
		if (CBApplication.getUnreadForUser(cm.getUser()) == 0) {
			app.setUnreadForUser(cm.getUser());
			HistoryDS.setUnead(cm.getUser());
			cm.setUnreadCount(1);
			showChats();
		}
	}

	void askDeleteConversation(final CBMessage cm) {
		final CharSequence[] items = { "Delete Conversation", "Mark as Unread" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(CBApplication.getDsName(cm.getUser()));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				String x = (String) items[item];
				if (x.equals("Delete Conversation")) {
					deleteConversation(cm);
				} else if (x.equals("Mark as Unread")) {
					markUnread(cm);
				}
			}
		});
		alert = builder.create();
		alert.show();

	}

	/**
	 * A contact row is mapped back to its RosterEntry by equal user string, because the dialog
	 * needs the entry; with no match nothing happens. Returning true consumes the press so the
	 * normal click does not also fire.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (!isConnected())
			return true;
		if (parent.getId() == con_list.getId()) {
			final CBRoster cb = contactList.get(position);
			if (roster != null) {
				for (RosterEntry entry : roster.getEntries()) {
					if (entry.getUser().equals(cb.getUser())) {
						contactClick(entry, cb);
						break;
					}
				}
			}
		} else if (parent.getId() == chat_list.getId())
			askDeleteConversation(tabs.get(position));
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the settings request with an "isLogedOut" extra sends the user back to login.
		if (requestCode == SETTINGS && resultCode == RESULT_OK
				&& data.getBooleanExtra("isLogedOut", false)) {
			startActivity(new Intent(CBContactList.this, LoginActivity.class));
			finish();
		}

	}
}
