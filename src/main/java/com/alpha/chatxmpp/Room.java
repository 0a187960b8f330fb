/*
 * Plain holder pairing a room name with a user count; toString renders it for a list, so
 * Room("lobby", 3) prints "lobby(3/25)".
 */
package com.alpha.chatxmpp;

public class Room {
 
	String roomname;
	int numUsers;
 
	public Room(String roomname, int numUsers) {
		this.roomname = roomname;
		this.numUsers = numUsers;
	}
 
	public int getNumUsers() {
		return numUsers;
	}
 
	public void setNumUsers(int numUsers) {
		this.numUsers = numUsers;
	}
 
	public String getRoomname() {
		return roomname;
	}
 
	public void setRoomname(String roomname) {
		this.roomname = roomname;
	}
 
	@Override
	public String toString() {
		//Shows No of users therein
		return this.getRoomname() + "(" + this.numUsers + "/" + 25 + ")";
	}
}
