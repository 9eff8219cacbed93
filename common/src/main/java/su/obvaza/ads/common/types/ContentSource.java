/*
 * Defines a closed set of exactly two constants, OBVAZA and SMART_PLACEMENT.
 */
package su.obvaza.ads.common.types;

public enum ContentSource {
    /**
     * Reordering these constants changes their ordinal values.
     */
    OBVAZA, SMART_PLACEMENT
}
