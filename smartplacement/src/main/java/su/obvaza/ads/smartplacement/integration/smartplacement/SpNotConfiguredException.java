package su.obvaza.ads.smartplacement.integration.smartplacement;

/**
 * Signals that the SmartPlacement integration can not be used, because one of
 * the mandatory properties is missing.
 */
public class SpNotConfiguredException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * A constant naming this failure kind; the exception itself never reads it.
     */
    public static final String ERROR_TYPE = "NOT_CONFIGURED";

    public SpNotConfiguredException(String message) {
        super(message);
    }
}
