/*
 * Builds a multipart/form-data POST body once, in the constructor, and later sends it with send().
 * The body holds one part per text field from the table, then one file part carrying the raw
 * bytes, then the closing boundary. The body and the Content-Type header in send() both take their
 * boundary from getBoundaryString, so the two always agree. Any exception during sending is
 * printed rather than passed to the caller.
 */
package com.alpha.chatxmpp;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public class HttpMultipartRequest {

	String url = null;
	static final String BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";

	byte[] postBytes = null;

	public HttpMultipartRequest(String url, Hashtable<String, String> params,
			String fileField, String fileName, String fileType, byte[] data)
			throws Exception {

		this.url = url;

		String boundary = getBoundaryString();
		String boundaryMessage = getBoundaryMessage(boundary, params,
				fileField, fileName, fileType);

		// The closing delimiter adds two trailing dashes. Its leading CRLF ends the file data,
		// because the file part's headers are followed directly by the bytes.
		String endBoundary = "\r\n--" + boundary + "--\r\n";

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(boundaryMessage.getBytes());
		bos.write(data);
		bos.write(endBoundary.getBytes());
		this.postBytes = bos.toByteArray();
		bos.close();
	}

	/**
	 * Each text field becomes its own part, and every part ends with a fresh delimiter line, so
	 * the file part that follows already has its opener. With an empty table, only the first
	 * delimiter and the file headers are produced. Field order follows the Hashtable's
	 * enumeration.
	 */
	String getBoundaryMessage(String boundary,
			Hashtable<String, String> params, String fileField, String fileName,
			String fileType) {

		StringBuffer res = new StringBuffer("--").append(boundary).append(
				"\r\n");

		Enumeration<String> keys = params.keys();

		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			String value = params.get(key);

			res.append("Content-Disposition: form-data; name=\"").append(key)
					.append("\"\r\n").append("\r\n").append(value)
					.append("\r\n").append("--").append(boundary)
					.append("\r\n");
		}
		// The file part's headers end with a blank line; the constructor writes the raw bytes
		// right after it.
		res.append("Content-Disposition: form-data; name=\"").append(fileField)
				.append("\"; filename=\"").append(fileName).append("\"\r\n")
				.append("Content-Type: ").append(fileType).append("\r\n\r\n");

		return res.toString();

	}

	String getBoundaryString() {
		return BOUNDARY;
	}

	public void send() throws Exception {

		HttpURLConnection conn = null;
		InputStream is = null;

		try {
			URL url = new URL(this.url);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + getBoundaryString());
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(postBytes);

			out.close();

			is = conn.getInputStream();
			// The response lines are read only to consume the body and are then discarded.
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			// drain the response body
			while (rd.readLine() != null) {
			}
			Log.i("HttpMultipartRequest", " image send");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.disconnect();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
