/*
 * Runs one HTTP request on a worker thread from a shared HttpHelper and writes the outcome back
 * into it. It opens the connection through IMProxy, which sends any body and follows redirects. It
 * then copies the status and headers into responseHeaders and reads the body either into outStream
 * or into a string buffer. On a failure it drops the response and clears outStream. finished is
 * set last, so the polling caller sees complete results.
 */
package mellevex.http;

import mellevex.util.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The Class RemoteCommandThread.
 */
class RemoteCommandThread implements Runnable {

	HttpHelper h;

	RemoteCommandThread(HttpHelper h) {
		this.h = h;
	}

	public void run() {
		HttpURLConnection hc = null;
		try {
			hc = (HttpURLConnection) IMProxy.openConnection(h.url, h.postData, h.multipartRequest, h.requestHeaders, h.connectTimeout, h.readTimeout);
			// Restart the idle count that the caller increments, since opening the connection and
			// following redirects may have used part of the timeout.
			h.elapsed = 0L;
			// response headers
			if (h.responseHeaders != null) {
				try {
					h.responseHeaders.setProperty("HTTP_RESPONSE_CODE", String.valueOf(hc.getResponseCode()));
					h.responseHeaders.setProperty("HTTP_RESPONSE_MESSAGE", String.valueOf(hc.getResponseMessage()));
				} catch (Throwable t) {
					// ignore
				}

				String key = null, val = null;
				// Header index 0 is the status line, whose key is null, so the loop starts at 1
				// and stops at the first missing key.
				for (int i = 1; null != (key = hc.getHeaderFieldKey(i)); i++) {
					val = hc.getHeaderField(i);
					if (null == val) {
						continue;
					}
					h.responseHeaders.setProperty(key, val);
				}
			}

			//get response

			if (hc.getResponseCode() != 200) {
				Helper.ERRORLOG("IMRemoteHttpCommand", "HTTP request returned " + hc.getResponseCode() + " response code for " + h.url);
			}

			long contentLength = -1L;
			try {
				contentLength = Long.parseLong(hc.getHeaderField("Content-Length"));
			} catch (Throwable t) {
				// ignore
			}

			int bufSize = 0x100000; // 1M by default
			int initBufSize = 0x10000; // 64k
			// Example: a Content-Length of 1000 gives a 64k read buffer and a string capacity of
			// 1001. An unknown or larger length keeps 1 MB reads and a 64k capacity.
			if (0 < contentLength && contentLength <= initBufSize) {
				bufSize = initBufSize;
				initBufSize = (int) contentLength + 1;
			}

			InputStream is = hc.getInputStream();
			int bytesRead = 0;
			byte[] buf = new byte[bufSize];
			int totalBytes = 0;
			while ((bytesRead = is.read(buf)) > 0) {
				h.elapsed = 0L;
				//stream it?
				if (h.outStream != null) {
					h.outStream.write(buf, 0, bytesRead);
				} else {
					if (null == h.response) {
						h.response = new StringBuffer(initBufSize);
					}
					// ISO-8859-1 maps each byte to exactly one char, so the text keeps the raw
					// byte values.
					h.response.append(new String(buf, 0, bytesRead, "ISO-8859-1"));
				}
			}
			is.close();

			//close
			if (h.outStream != null)
				h.outStream.close();
			hc.disconnect();
		} catch (Throwable t) {

			// disconnect if connected
			if (hc != null) {
				hc.disconnect();
			}

			// drop the response and close the stream, if any error occurs
			h.response = null;

			try {
				Helper.ERRORLOG("IMRemoteHttpCommand", "An exception has been caught while requesting " + h.url + ": " + Helper.throwable2String(t));
			} catch(Throwable t2) {
				// cannot log - just ignore
			}

			if (h.outStream != null) {
				try {
					h.outStream.close();
				} catch (IOException e1) {
					// ignore
				}
				// A null outStream is how getToStream learns that the transfer failed.
				h.outStream = null;
			}

		}
		h.finished = true;
	}
}
