package su.obvaza.ads.device.integration.cashserver.common;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Set;

import org.junit.jupiter.api.Test;

import su.obvaza.ads.common.filter.BooleanFilter;
import su.obvaza.ads.common.filter.TextFilter;

class FilteredRequestDtoTest {

    /**
     * EQUALS values go out literally with useRegex false. CONTAINS values go out wrapped as
     * ".*value.*" with useRegex true. The third argument sets exclude, and a null filter adds no
     * key.
     */
    @Test
    void sendsExactValuesOrSubstringPatternsWithTheirExclusion() {
        FilteredRequestDto request = new FilteredRequestDto();
        request.addFilter("id", new TextFilter(Set.of("a"), TextFilter.Operator.EQUALS), true);
        request.addFilter("name", new TextFilter(Set.of("Касса"), TextFilter.Operator.CONTAINS));
        request.addFilter("type", (TextFilter) null);

        StringFilter id = (StringFilter) request.getFilter().get("id");
        assertThat(id.getValues()).containsExactly("a");
        assertThat(id.getUseRegex()).isFalse();
        assertThat(id.getExclude()).isTrue();
        StringFilter name = (StringFilter) request.getFilter().get("name");
        assertThat(name.getValues()).containsExactly(".*Касса.*");
        assertThat(name.getUseRegex()).isTrue();
        assertThat(name.getExclude()).isFalse();
        assertThat(request.getFilter()).doesNotContainKey("type");
    }

    @Test
    void sendsBooleansAsChecked() {
        FilteredRequestDto request = new FilteredRequestDto();
        request.addFilter("active", new BooleanFilter(true));
        // A BooleanFilter with no value is sent as unchecked, not left out.
        request.addFilter("blocked", new BooleanFilter(null));

        assertThat(((BooleanCsFilter) request.getFilter().get("active")).getChecked()).isTrue();
        assertThat(((BooleanCsFilter) request.getFilter().get("blocked")).getChecked()).isFalse();
    }
}
