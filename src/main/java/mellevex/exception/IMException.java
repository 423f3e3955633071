package mellevex.exception;

/**
 * An exception whose message is plain text or a text key.
 */
public class IMException extends Exception {

    static final long serialVersionUID = 0;

    /**
     * True when the message is a text key (EXCEPTION_...) rather than plain text.
     */
    boolean m_isKey = false;

    public IMException(String message) {
        super(message);
    }

    public IMException(String message, boolean isKey) {
        super(message);
        m_isKey = isKey;
    }
}
