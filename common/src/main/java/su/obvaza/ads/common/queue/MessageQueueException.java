/*
 * Unchecked exception carrying a message and a cause, thrown when a batch publish fails.
 */
package su.obvaza.ads.common.queue;

public class MessageQueueException extends RuntimeException {
    private static final long serialVersionUID = -5590618563961349430L;

    public MessageQueueException(String message, Throwable cause) {
        super(message, cause);
    }
}
