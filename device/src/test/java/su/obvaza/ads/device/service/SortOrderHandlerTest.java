package su.obvaza.ads.device.service;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Sort;

import su.obvaza.ads.device.service.sorting.CsDeviceSorting;
import su.obvaza.ads.device.service.sorting.Sorting;

class SortOrderHandlerTest {

    @Test
    void sortsByTheGivenFieldsInTheirOrderOrElseByTheDefaults() {
        CsDeviceSorting sorting = CsDeviceSorting.builder()
                .name(new Sorting(Sort.Direction.DESC, 2))
                .type(new Sorting(Sort.Direction.ASC, 1))
                .build();

        // Orders follow each Sorting's second argument, not field declaration order: type (1)
        // comes before name (2).
        assertThat(SortOrderHandler.getSortOrders(sorting, "parentId", "name"))
                .containsExactly(Sort.Order.asc("type"), Sort.Order.desc("name"));
        // With nothing set, the given default fields come back ascending, in the order given.
        assertThat(SortOrderHandler.getSortOrders(new CsDeviceSorting(), "parentId", "name"))
                .containsExactly(Sort.Order.asc("parentId"), Sort.Order.asc("name"));
    }
}
