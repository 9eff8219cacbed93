/*
 * Unchecked wrapper for checked key-creation exceptions, keeping the original as the cause.
 */
package su.obvaza.ads.common.encription;

public class GenerateKeyException extends RuntimeException {

    private static final long serialVersionUID = -5590728563961349430L;

    public GenerateKeyException(final String mess, final Exception e) {
        super(mess, e);
    }
    
}
