/*
 * Empty marker type, annotated @Marker, implemented by the Boolean, date, number and time filters.
 */
package su.obvaza.ads.common.filter;

import su.obvaza.ads.common.support.annotation.Marker;

@Marker
public interface ValueFilter {
}
