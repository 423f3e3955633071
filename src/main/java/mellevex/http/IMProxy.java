package mellevex.http;

import mellevex.util.MultipartRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The Class IMProxy.
 * 
 * Opens a raw URLConnection to the server resource, to which this client
 * application attempts to establish a proxy http connection.
 * 
 */
public class IMProxy {

	static {
		// Turns off automatic redirects for every HttpURLConnection, so openConnection can follow
		// Location itself and resend the POST body on each hop.
		HttpURLConnection.setFollowRedirects(false);
	}

	private static URLConnection getConnection(URL url, Properties requestHeaders, int connectTimeout,
			int readTimeout) throws IOException {
		HttpURLConnection proxyConn = (HttpURLConnection) url.openConnection();
		proxyConn.setConnectTimeout(connectTimeout);
		proxyConn.setReadTimeout(readTimeout);

		// set request headers
		if (requestHeaders != null) {
			for (Enumeration<?> iter = requestHeaders.propertyNames(); iter.hasMoreElements();) {
				String headerName = (String) iter.nextElement();
				proxyConn.setRequestProperty(headerName, requestHeaders.getProperty(headerName));
			}
		}
		return proxyConn;
	}

	public static URL createURL(String protocol, String host, int port, String file) throws IOException {
		return new URL(protocol, host, port, file);
	}

	public static URL createURL(String strUrl) throws IOException {
		return new URL(strUrl);
	}

	public static URLConnection openConnection(URL url, byte[] postData, MultipartRequest multipartRequest,
			Properties requestHeaders, int connectTimeout, int readTimeout) throws IOException {

		URL actualUrl = url;
		int redirects = 0;

		HttpURLConnection proxyConn = null;
		Properties requestHeaders2 = requestHeaders;
		if (null != multipartRequest) {
			// change Content-Type
			requestHeaders2 = (null == requestHeaders) ? new Properties() : new Properties(requestHeaders);
			requestHeaders2.setProperty("Content-Type", multipartRequest.getContentType());
		}

		// At most 10 hops; reaching the tenth redirect ends the loop and raises ProtocolException
		// below.
		while (redirects < 10) {
			// A fresh connection per hop, since an HttpURLConnection cannot be reused after
			// disconnect.
			proxyConn = (HttpURLConnection) getConnection(actualUrl, requestHeaders2, connectTimeout, readTimeout);
			OutputStream os = null;

			int rcode = 0;
			String locStr = null;
			try {
				if (null != multipartRequest) {
					// post multi-part to existing connection
					proxyConn.setRequestMethod("POST");
					proxyConn.setDoOutput(true);
					// The body length must be known up front; streaming mode stops the whole body
					// being buffered but also stops the JDK from retrying, which can raise
					// HttpRetryException.
					proxyConn.setFixedLengthStreamingMode(multipartRequest.getBodyLength());

					os = proxyConn.getOutputStream();
					multipartRequest.writeMultipartBodyTo(os);
					os.close();
				} else if (null != postData) {
					// post some data to existing connection
					proxyConn.setRequestMethod("POST");
					proxyConn.setDoOutput(true);
					os = proxyConn.getOutputStream();
					os.write(postData);
					os.close();
				}

				// request server for data, redirection happens here
				rcode = proxyConn.getResponseCode();

				locStr = proxyConn.getHeaderField("Location");

			} catch (HttpRetryException e) {

				// In streaming mode a redirect or auth reply comes back as HttpRetryException, so
				// its code and location are taken from the exception.
				rcode = e.responseCode();
				locStr = e.getLocation();

			} catch (IOException e) {

				// The request failed: release the connection before the error goes to the caller.
				proxyConn.disconnect();
				throw e;
			}

			// Any 3xx with a Location is followed; a 3xx without Location is returned to the
			// caller as is.
			if (rcode / 100 == 3 && locStr != null) {
				// try connection Location header
				proxyConn.disconnect();

				if (locStr.startsWith("http://") || locStr.startsWith("https://")) {
					actualUrl = new URL(locStr);
				} else {
					// A Location without an http or https prefix is resolved against the current
					// URL, so "/a" on a given host keeps that host.
					actualUrl = new URL(actualUrl, locStr); // relative remote location
				}
				redirects++;
				continue;
			}

			// no redirection needed or happened
			break;
		} // while

		if (redirects >= 10) {
			throw new ProtocolException("Server redirected too many times (" + redirects + ")");
		}

		return proxyConn;
	}

	public static URLConnection openConnection(URL url, byte[] postData, MultipartRequest multipartRequest,
			Properties requestHeaders) throws IOException {
		// Defaults match HttpHelper: 30 s to connect, 180 s to read.
		return openConnection(url, postData, multipartRequest, requestHeaders, 30 * 1000, 180 * 1000);
	}

	/**
	 * Open connection, posting the given data if it is not null.
	 */
	public static URLConnection openConnection(URL url, byte[] postData, Properties requestHeaders) throws IOException {
		return openConnection(url, postData, null, requestHeaders);
	}

	public static URLConnection openConnection(URL url, String postData, Properties requestHeaders) throws IOException {
		return openConnection(url, (null == postData) ? null : postData.getBytes(), null, requestHeaders);
	}
}
