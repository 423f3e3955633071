package mellevex.http;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

/**
 * The Class IMRemoteHttpCommand.
 */
public class IMRemoteHttpCommand {

	HttpHelper helper;

	/**
	 * Total wait in milliseconds for doCall, also used as the read timeout; 180 * 1000 = 3
	 * minutes.
	 */
	int timeout = 180 * 1000; // 3 min

	/**
	 * Instantiates a new IM remote http command.
	 * 
	 * @param url
	 *            the url
	 */
	public IMRemoteHttpCommand(URL url) {
		helper = new HttpHelper();
		helper.url = url;
		helper.readTimeout = timeout;
	}

	/**
	 * Instantiates a new IM remote http command.
	 * 
	 * @param protocol
	 *            the protocol
	 * @param host
	 *            the host
	 * @param port
	 *            the port
	 * @param file
	 *            the file
	 */
	public IMRemoteHttpCommand(String protocol, String host, int port, String file) {
		helper = new HttpHelper();
		try {
			helper.url = IMProxy.createURL(protocol, host, port, file);
		} catch (IOException e1) { // ignore
			try {
				// Construction does not fail on a bad URL; helper.url stays null and the later
				// call fails in the worker thread.
				Helper.ERRORLOG("IMRemoteHttpCommand", "An exception caught while constructing URL for " + protocol + "://" + host + ":" + port + "/" + file + " :: " + Helper.throwable2String(e1));
			} catch (Throwable e) { // ignore
			}
		}
	}

	/**
	 * Do call.
	 * 
	 * @param postData
	 *            the post data
	 * @param requestHeaders
	 *            the request headers
	 * @param responseHeaders
	 *            the response headers
	 */
	private void doCall(byte[] postData, Properties requestHeaders, Properties responseHeaders) {

		// The helper is shared with the worker thread. Each call starts with no response and not
		// finished; multipartRequest is dropped when it ends, and outStream is set by each call.
		helper.postData = postData;
		helper.requestHeaders = requestHeaders;
		helper.responseHeaders = responseHeaders;
		helper.response = null;
		helper.finished = false;
		helper.elapsed = 0L;

		RemoteCommandThread rc = new RemoteCommandThread(helper);
		Thread t = new Thread(rc);
		t.start();

		// wait
		try {
			// Polls every 50 ms. The worker resets elapsed to 0 after connecting and after each
			// read, so timeout bounds idle time, not total time.
			while (!helper.finished && helper.elapsed < timeout) {
				Thread.sleep(50);
				helper.elapsed += 50;
			}
		} catch (InterruptedException e) {
			// keep the interrupt for the caller
			Thread.currentThread().interrupt();
		}

		if (!helper.finished) {
			try {
				// Interrupt alone may not stop a blocking socket read; the worker can go on and
				// fill response or outStream later.
				t.interrupt();
			} catch (Throwable t2) {
				// ignore
			}

			// we have no data, mark response as failed
			if (responseHeaders != null) {
				// Callers can detect a timed-out call through this marker header.
				responseHeaders.setProperty("IM_INTERRUPTED", "true");
			}
		}
		// The worker read the multipart body when it started; the next call sends its own.
		helper.multipartRequest = null;
	}

	/**
	 * Call.
	 * 
	 * @param postData
	 *            the post data
	 * @param requestHeaders
	 *            the request headers
	 * @param responseHeaders
	 *            the response headers
	 * @return the string
	 */
	public String call(byte[] postData, Properties requestHeaders, Properties responseHeaders) {
		// the response is returned, not written to the stream of an earlier getToStream
		helper.outStream = null;
		doCall(postData, requestHeaders, responseHeaders);
		// Null on failure, timeout, or an empty body, since the buffer is only made on the first
		// read.
		return (helper.response == null) ? null : helper.response.toString();
	}

	/**
	 * Call.
	 * 
	 * @param postData
	 *            the post data
	 * @param requestHeaders
	 *            the request headers
	 * @param responseHeaders
	 *            the response headers
	 * @return the string
	 */
	public String call(String postData, Properties requestHeaders, Properties responseHeaders) {
		return call((null == postData) ? null : postData.getBytes(), requestHeaders, responseHeaders);
	}

	public String call(MultipartRequest multipartRequest, Properties requestHeaders, Properties responseHeaders) {
		IMEnv.debugLog("IMRemoteHttpCommand::call() multipart request");
		// Set on the helper for this call only; doCall drops it when the call ends.
		helper.multipartRequest = multipartRequest;
		return this.call((byte[]) null, requestHeaders, responseHeaders);
	}

	/**
	 * Gets the to stream.
	 * 
	 * @param outStream
	 *            the out stream
	 * @param postData
	 *            the post data
	 * @param requestHeaders
	 *            the request headers
	 * @param responseHeaders
	 *            the response headers
	 * @return true, if successful
	 */
	public boolean getToStream(OutputStream outStream, byte[] postData, Properties requestHeaders,
			Properties responseHeaders) {

		helper.outStream = outStream;
		doCall(postData, requestHeaders, responseHeaders);

		// The worker sets outStream to null on any error, and a call that timed out has not
		// finished, so false means the transfer failed.
		return helper.finished && helper.outStream != null;
	}

	/**
	 * Gets the to stream.
	 * 
	 * @param outStream
	 *            the out stream
	 * @param postData
	 *            the post data
	 * @param requestHeaders
	 *            the request headers
	 * @param responseHeaders
	 *            the response headers
	 * @return true, if successful
	 */
	public boolean getToStream(OutputStream outStream, String postData, Properties requestHeaders, Properties responseHeaders) {

		return getToStream(outStream, (null == postData) ? null : postData.getBytes(), requestHeaders, responseHeaders);
	}

	public boolean getToStream(OutputStream outStream, MultipartRequest multipartRequest, Properties requestHeaders, Properties responseHeaders) {
		helper.multipartRequest = multipartRequest;
		return getToStream(outStream, (byte[]) null, requestHeaders, responseHeaders);
	}

	/**
	 * Sets the timeout.
	 * 
	 * @param timeout
	 *            the new timeout
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
		// One value governs both the total wait and the socket read timeout.
		helper.readTimeout = timeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		helper.connectTimeout = connectTimeout;
	}

}
