/*
 * Holds one HTTP call's inputs and the results a worker thread writes back. The caller sets the
 * URL, body, headers and optional output stream, then polls finished and elapsed, which are
 * volatile because another thread writes them.
 */
package mellevex.http;

import mellevex.util.MultipartRequest;

import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

/**
 * The Class HttpHelper. Minor class for passing required information into
 * RemoteCommandThread.
 */
class HttpHelper {

	public URL url;

	public byte[] postData;

	public MultipartRequest multipartRequest;

	public Properties requestHeaders;

	public Properties responseHeaders;

	public StringBuffer response;

	public OutputStream outStream;

	public volatile boolean finished;

	/**
	 * Milliseconds of idle waiting: the caller adds 50 per poll and the worker resets it to zero
	 * whenever data arrives.
	 */
	public volatile long elapsed;

	int connectTimeout = 30 * 1000;

	int readTimeout = 180 * 1000;

	HttpHelper() {
		url = null;
		postData = null;
		multipartRequest = null;
		requestHeaders = null;
		responseHeaders = null;
		response = null;
		outStream = null;
		finished = false;
		elapsed = 0L;
	}
}
