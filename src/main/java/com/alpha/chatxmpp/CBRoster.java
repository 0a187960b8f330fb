package com.alpha.chatxmpp;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.packet.Presence;

public class CBRoster {
	String user,displayMame,statusMsg;
	boolean isOnline;
	
	final int STATUS_AVAILABLE=3;
	final int STATUS_BUSY=2;
	final int STATUS_AWAY=1;
	final int STATUS_OFFLINE=0;
	int CURR_STATUS=STATUS_AVAILABLE;
	
	public String getDisplayMame() {
		if(displayMame!=null) return displayMame;
		if(getUser().indexOf('@')>0)
			return getUser().substring(0, user.indexOf('@'));
		return getUser();
	}
	public void setDisplayMame(String displayMame) {
		this.displayMame = displayMame;
	}
	public int getStatus() {
		return CURR_STATUS;
	}
	public String getUser() {
		return user;
	}
	public String getStatusMsg() {
		return statusMsg==null?"":statusMsg;
	}
	public void setStatusMsg(String statusMsg) {
		this.statusMsg = statusMsg;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public boolean isOnline() {
		return isOnline;
	}
	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}
	public CBRoster(String user, boolean isOnline) {
		this.user = user;
		this.isOnline = isOnline;
	}
	
	public void setPresence(Roster r){
		Presence presence=r.getPresence(user);
		
		// Mode is checked before type, so away or dnd wins over available. Any other case,
		// including a null presence, counts as offline.
		if(presence!=null && presence.getMode()!=null && presence.getMode().equals(Presence.Mode.away))
				CURR_STATUS=STATUS_AWAY;
		else if(presence!=null && presence.getMode()!=null && presence.getMode().equals(Presence.Mode.dnd))
			CURR_STATUS=STATUS_BUSY;
		else if(presence!=null && presence.getType().equals(Presence.Type.available))
			CURR_STATUS=STATUS_AVAILABLE;
		else 
			CURR_STATUS=STATUS_OFFLINE;
		setStatusMsg(presence.getStatus());
	}
	
	public int getStatusDrawableId(){
		// Any value outside the three named statuses shows the offline icon.
		switch (CURR_STATUS) {
		case STATUS_AVAILABLE:
			return R.drawable.presence_online;
		case STATUS_AWAY:
			return R.drawable.presence_away_small;
		case STATUS_BUSY:
			return R.drawable.presence_dnd_small;
		default:
			return R.drawable.presence_offline;
		}
		
	}
}
