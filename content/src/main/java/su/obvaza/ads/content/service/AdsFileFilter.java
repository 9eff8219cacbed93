/*
 * Filter of the file list, with one text filter each for name, path, id and tag ids.
 */
package su.obvaza.ads.content.service;

import lombok.Data;

import su.obvaza.ads.common.filter.TextFilter;

@Data
public class AdsFileFilter {

    private TextFilter name;

    private TextFilter path;

    private TextFilter id;

    private TextFilter tagIds;
}
