/*
 * Checked exception that writes an error log entry as soon as it is constructed. The entry holds
 * either the message or the cause's message and stack trace. getMessage and toString both return
 * the stored message.
 */
package nj.comm;

import org.apache.log4j.Logger;

/**
 * 独自例外クラス
 */
public class NjException extends Exception {

	private static final long serialVersionUID = 1L;

	private static Logger log;
	static {log = Logger.getLogger(NjException.class.getName());}

	private String message = null;

	/**
	 * The no-argument form logs nothing and leaves message null.
	 */
	public NjException() {}

	public NjException(String message) {
        super(message);
        this.message = message;
        log.error("【致命エラー：Exception】\n"+message);
    }

    public NjException(Throwable cause) {
        super(cause);
        // The message is copied from the cause and may be null.
        this.message = cause.getMessage();
        // LoggingMessage(stackTrace)
        String m = "【致命エラー：Exception】\n"+cause.getMessage();
        // Only the cause's own stack frames are logged, not those of causes nested inside it.
        for (StackTraceElement es : cause.getStackTrace()) {
        	m += "\n"+es.toString();
        }
        log.error(m);
    }

    @Override
    public String toString() {
        return this.message;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

}
