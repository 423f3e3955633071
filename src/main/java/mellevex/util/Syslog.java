package mellevex.util;

/**
 * A system log: each message is one line on stderr with the ident, the facility and the level.
 */
public class Syslog {

    String m_ident;
    /**
     * Stored, but the line syslog writes does not use it.
     */
    int m_option;
    String m_facility;

    public Syslog(String ident, int option, String facility) {
        m_ident = ident;
        m_option = option;
        m_facility = facility;
    }

    public void syslog(int level, String msg) {
        // The level is printed as a number, for example "app[user.3]: msg".
        System.err.println(m_ident + "[" + m_facility + "." + level + "]: " + msg);
    }
}
