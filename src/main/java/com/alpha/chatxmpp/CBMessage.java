package com.alpha.chatxmpp;

/**
 * Contains the model for each message
 * 
 */
public class CBMessage {
	String msg, from,user,packetId;
	/**
	 * id stays -1 until setId is called.
	 */
	long time,id=-1;
	boolean isDummy=false;
	// status: 0 waiting, 1 error, 2 sent
	int unreadCount=0,status=0;
	
	public int getStatus() {
		return status;
	}
	public String getPacketId() {
		return packetId;
	}
	public void setPacketId(String packetId) {
		this.packetId = packetId;
	}
	public void setStatus(final int status) {
		this.status = status;
	}
	boolean isRoomChatStatus=false;
	/**
	 * Maps status 0, 1 and 2 to their icons. Any other value gets msg_send.
	 */
	public int getStatusDrawable(){
		if(getStatus()==0) return R.drawable.msg_waiting;
		if(getStatus()==1) return R.drawable.msg_error;
		if(getStatus()==2) return R.drawable.chatting_status_green_tick;
		return R.drawable.msg_send;
	}
	public boolean isRoomChatStatus() {
		return isRoomChatStatus;
	}
	public void setRoomChatStatus(boolean isRoomChatStatus) {
		this.isRoomChatStatus = isRoomChatStatus;
	}
	public int getUnreadCount() {
		return unreadCount;
	}
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
	public boolean isDummy() {
		return isDummy;
	}
	public void setDummy(boolean isDummy) {
		this.isDummy = isDummy;
	}
	
	public String getDisplayMsg(){
		return getFrom()+":"+getMsg();
	}
	
	/**
	 * A placeholder message: isDummy set, text fields null, time 0.
	 */
	public CBMessage() {
		isDummy=true;
	}
	public CBMessage(String msg, String from,String user ) {
		this.msg = msg;
		this.from = from;
		this.user=user;
		time=System.currentTimeMillis();
		isDummy=false;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getDateString() {
		// Worked examples: 45 s → "45 sec ago", 119 s → "1 min ago" (integer division), 90 min →
		// "1 hours ago", 36 h → " Yesterday", 75 days → "2 months ago" (30-day months). A time in
		// the future gives a negative "sec ago".
		long timeSince=System.currentTimeMillis()-getTime();
		String str = "";
		if (timeSince / 1000 < 60) {
			str = String.valueOf(timeSince / 1000) + " sec ago";
		} else if (timeSince / 1000 >= 60 && timeSince< 60 * 60 * 1000) {
			str = String.valueOf((int) (timeSince / 1000) / 60) + " min ago";
		} else if (timeSince / 1000 >= 60 * 60 && timeSince / 1000 < 60 * 60 * 24) {
			str = String.valueOf((int) (timeSince / 1000) / (60 * 60)) + " hours ago";
		} else if (timeSince / 1000 >= 60 * 60 * 24 && timeSince / 1000 < 2*60 * 60 * 24) {
			str = "" + " Yesterday";
		} else if (timeSince / 1000 >= 2*60 * 60 * 24 && timeSince / 1000 < 30* 60 * 60 * 24) {
			str = String.valueOf((int) (timeSince / 1000) / (60 * 60 * 24)) + " days ago";
		} else if (timeSince / 1000 >= 30*60 * 60 * 24){
			str = String.valueOf((int) (timeSince / 1000 / (60 * 60 * 24*30))) + " months ago";
		}
		return str;
	}
	
	public String getJid(){
		return getUser()+"@"+CBApplication.SERVICE+"/Smack";
	}
}
