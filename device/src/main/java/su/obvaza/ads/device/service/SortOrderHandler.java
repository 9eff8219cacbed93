/*
 * Builds Spring Data sort orders from a request's sorting map, falling back to ascending orders on
 * the default properties when the request supplies none.
 */
package su.obvaza.ads.device.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

import org.springframework.data.domain.Sort;

import su.obvaza.ads.device.service.sorting.Sortable;
import su.obvaza.ads.device.service.sorting.Sorting;

@UtilityClass
public class SortOrderHandler {
    /**
     * Вспомогательный метод для генерации сортировки
     *
     * @param sort       Поле сортировки из запроса
     * @param properties порядок сортировки по-умолчанию
     * @return список порядков сортировки
     */
    public static List<Sort.Order> getSortOrders(Sortable sort, String... properties) {
        // A null sort is treated as an empty map, so the default properties are used.
        Map<String, Sorting> sortingMap = sort != null ? sort.getSorting() : Collections.emptyMap();
        LinkedList<Sort.Order> orders = sortingMap.entrySet().stream()
                .map(entry -> new Sort.Order(entry.getValue().getDirection(), entry.getKey()))
                .collect(Collectors.toCollection(LinkedList::new));

        // Defaults are added only when the request produced no order; e.g. a null sort with
        // properties "name", "id" yields name ascending, then id ascending.
        if (orders.isEmpty()) {
            Arrays.stream(properties).forEach(property -> orders.add(Sort.Order.asc(property)));
        }

        return orders;
    }
}
