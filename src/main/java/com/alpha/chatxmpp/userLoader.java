/*
 * Downloads text from fixed HTTP endpoints, reading the whole response line by line into a single
 * string with the line breaks dropped. loadUsers wraps the online-users fetch and returns its text
 * only when it is longer than five characters, and null in every other case, including any
 * failure. The fetch methods catch their own connection and read errors and return whatever was
 * read, which may be an empty string.
 */
package com.alpha.chatxmpp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

class userLoader {
    public userLoader() {
    }

    public String loadUsers() {
        try {
            String users = this.getUsersHtml();
            // An empty result from a failed fetch returns null, while a six-character body is
            // returned as it is.
            if (users != null && users.length() > 5) {
                return users;
            }
        } catch (Exception e) {
        }

        return null;
    }

    String getUsersHtml() throws Exception {
        String u = "";
        InputStream iStream = null;
        URLConnection uCon = null;
        BufferedReader buff = null;

        try {
            URL url = new URL("http://im-server.example:9090/plugins/onlineusers/list");
            uCon = url.openConnection();
            uCon.connect();
            iStream = uCon.getInputStream();
            buff = new BufferedReader(new InputStreamReader(iStream));

            String s;
            // readLine strips line terminators, so the lines are joined with no separator.
            while (buff != null && (s = buff.readLine()) != null) {
                u = u + s;
            }
        } catch (Exception e) {
        } finally {
            // Closing the reader also closes the stream under it; the null check skips cleanup
            // when the connection never produced a stream.
            if (iStream != null) {
                try {
                    buff.close();
                    iStream.close();
                } catch (Exception e) {
                }
            }

        }

        return u;
    }

    /**
     * Same download and cleanup as getUsersHtml, against a different endpoint.
     */
    String getAllUsersHtml() throws Exception {
        String u = "";
        InputStream iStream = null;
        URLConnection uCon = null;
        BufferedReader buff = null;

        try {
            URL url = new URL("http://userlist-host.example/getAllUserList.php");
            uCon = url.openConnection();
            uCon.connect();
            iStream = uCon.getInputStream();
            buff = new BufferedReader(new InputStreamReader(iStream));

            String s;
            while (buff != null && (s = buff.readLine()) != null) {
                u = u + s;
            }
        } catch (Exception e) {
        } finally {
            if (iStream != null) {
                try {
                    buff.close();
                    iStream.close();
                } catch (Exception e) {
                }
            }

        }

        return u;
    }
}
