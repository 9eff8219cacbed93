/*
 * Builds a request's filter map and sort list. Each addFilter call turns a common TextFilter or
 * BooleanFilter into a StringFilter or BooleanCsFilter and stores it under the field name. A later
 * call for the same field replaces the earlier entry. The map is created on the first call, even
 * when the given filter is null, so it is non-null after any addFilter call.
 */
package su.obvaza.ads.device.integration.cashserver.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import su.obvaza.ads.common.filter.BooleanFilter;
import su.obvaza.ads.common.filter.TextFilter;

@Data
public class FilteredRequestDto {
    private Map<String, Object> filter;
    private List<OrderDto> sort;

    public void addFilter(String fieldName, TextFilter textFilter) {
        addFilter(fieldName, textFilter, false);
    }

    /**
     * A null isExclude is stored unchanged.
     */
    public void addFilter(String fieldName, TextFilter textFilter, Boolean isExclude) {
        if (filter == null) {
            filter = new HashMap<>();
        }
        if (textFilter == null) {
            return;
        }
        var stringFilter = new StringFilter();
        if (textFilter.getOperator() == TextFilter.Operator.EQUALS) {
            stringFilter.setValues(List.copyOf(textFilter.getFilter()));
        } else {
            // Non-exact match: wrap each value so it matches as a substring
            stringFilter.setUseRegex(true);
            // For example, values a and b with a non-EQUALS operator become .*a.* and .*b.*; each
            // value is inserted into the pattern unchanged.
            stringFilter.setValues(textFilter.getFilter().stream()
                .map(value -> ".*" + value + ".*")
                .toList());
        }
        stringFilter.setExclude(isExclude);
        filter.put(fieldName, stringFilter);
    }

    public void addFilter(String fieldName, BooleanFilter booleanFilter) {
        if (filter == null) {
            filter = new HashMap<>();
        }
        if (booleanFilter == null) {
            return;
        }
        var booleanCsFilter = new BooleanCsFilter();
        // A null or false filter value becomes checked=false, and exclude is always false here.
        booleanCsFilter.setChecked(Boolean.TRUE.equals(booleanFilter.getFilter()));
        booleanCsFilter.setExclude(false);
        filter.put(fieldName, booleanCsFilter);
    }
}
