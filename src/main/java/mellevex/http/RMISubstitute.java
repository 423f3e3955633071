package mellevex.http;

import mellevex.imsession.IMSession;

/**
 * The context of the calls made for other servers.
 */
public class RMISubstitute {

	/**
	 * @return the session that batch calls run under
	 */
	public static IMSession getContext() {
		// A new session on each call, always under user "@system".
		return new IMSession("@system");
	}
}
