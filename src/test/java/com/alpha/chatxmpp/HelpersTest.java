/*
 * Checks app helpers without logging in: the room-search reply parser, the multipart upload
 * against a local HTTP server, the history's cap at the newest hundred rows, and a message's
 * relative age text. Only the history test touches shared state, the static database handle, which
 * it clears before opening a new one.
 */
package com.alpha.chatxmpp;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The helpers other code calls, and the rules of the chat list. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void roomListIsParsedFromTheSearchReply() {
		ArrayList<Room> rooms = new saxParser().getRoomsParsed("<iq><query xmlns='jabber:iq:search'>"
				+ "<x xmlns='jabber:x:data' type='result'><item><field var='name'><value>lobby</value></field>"
				+ "<field var='num_users'><value>3</value></field></item><item><field var='name'>"
				+ "<value>r&amp;d</value></field><field var='num_users'><value>0</value></field></item></x></query></iq>");
		assertEquals(2, rooms.size());
		assertEquals("lobby(3/25)", rooms.get(0).toString());
		assertEquals("r&d(0/25)", rooms.get(1).toString());
		// A reply cut off mid-tag yields an empty list rather than an exception.
		assertEquals(0, new saxParser().getRoomsParsed("<iq><query").size());
	}

	@Test
	public void multipartRequestPostsFieldsAndFile() throws Exception {
		// Port 0 lets the system pick a free port, and getAddress().getPort() reads back the one
		// chosen.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		AtomicReference<String> got = new AtomicReference<>();
		server.createContext("/up", ex -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			ex.getRequestBody().transferTo(body);
			// The header and the body are joined by a newline so that one assertion checks both.
			got.set(ex.getRequestHeaders().getFirst("Content-Type") + "\n" + body);
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		try {
			Hashtable<String, String> params = new Hashtable<>();
			params.put("user", "alice");
			new HttpMultipartRequest("http://localhost:" + server.getAddress().getPort() + "/up", params,
					"avatar", "a.png", "image/png", "PNGDATA".getBytes()).send();
		} finally {
			server.stop(0);
		}
		String b = HttpMultipartRequest.BOUNDARY;
		// One part per parameter comes first, then the file part with its filename and type, then
		// the boundary with a trailing -- that closes the body.
		assertEquals("multipart/form-data; boundary=" + b + "\n--" + b + "\r\n"
				+ "Content-Disposition: form-data; name=\"user\"\r\n\r\nalice\r\n--" + b + "\r\n"
				+ "Content-Disposition: form-data; name=\"avatar\"; filename=\"a.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\nPNGDATA\r\n--" + b + "--\r\n", got.get());
	}

	@Test
	public void historyKeepsTheNewestHundredMessages() throws Exception {
		// Clearing the static handle makes open() build a new database for this test.
		Host.reset(HistoryDS.class, "db");
		new HistoryDS(Host.app()).open();
		CBApplication.USER = "alice";
		for (int i = 0; i < 105; i++)
			HistoryDS.addMessage("m" + i, "bob", "bob", 0, "p" + i);
		ArrayList<CBMessage> chats = HistoryDS.getChats("bob");
		assertEquals(100, chats.size());
		// 105 rows go in and 100 stay, so m0 to m4 are gone and the oldest one left is m5.
		assertEquals("m5", chats.get(0).getMsg());
		// The older rows are deleted 500 ms later.
		SQLiteDatabase db = new DbHelper(Host.app()).getReadableDatabase();
		Host.waitFor(() -> DatabaseUtils.queryNumEntries(db, DbHelper.TABLE_CHAT_HISTORY) == 100);
		// p104 is the packet id of the newest message, which getChats puts last, at index 99.
		HistoryDS.setMessageStatus("p104", 2);
		assertEquals(2, HistoryDS.getChats("bob").get(99).getStatus());
	}

	@Test
	public void dateStringSteps() {
		CBMessage m = new CBMessage("x", "bob", "bob");
		long now = System.currentTimeMillis();
		// Whole units are rounded down: 119 s reads 1 min, 90 min reads 1 hours and 75 days reads
		// 2 months; 36 h reads Yesterday with a leading space.
		long[] ago = { 45_000, 119_000, 90 * 60_000, 36 * 3600_000L, 5 * 86400_000L, 75 * 86400_000L };
		String[] want = { "45 sec ago", "1 min ago", "1 hours ago", " Yesterday", "5 days ago", "2 months ago" };
		for (int i = 0; i < ago.length; i++) {
			m.setTime(now - ago[i]);
			assertEquals(want[i], m.getDateString());
		}
	}
}
