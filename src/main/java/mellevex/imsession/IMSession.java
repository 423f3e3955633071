package mellevex.imsession;

/**
 * The session a call runs under.
 */
public class IMSession {

    String m_user;

    public IMSession(String user) {
        m_user = user;
    }
}
