/*
 * Gives sort-criteria classes a reflective way to list their set Sorting fields. The field list is
 * found once per runtime class and cached, and each call then reads the current values and ranks
 * them by order.
 */
package su.obvaza.ads.device.service.sorting;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.util.ReflectionUtils;

public class Sortable {

    // Sorting-typed fields per subclass, collected once via reflection
    private static final Map<Class<?>, List<Field>> sortingFieldsCache = new ConcurrentHashMap<>();

    /**
     * Returns the non-null sorting fields keyed by field name, ordered by their sort order.
     */
    public Map<String, Sorting> getSorting() {
        Class<?> clazz = getClass();

        // Runs the scan of this class and its superclasses only on first use per class, then
        // reuses the list with private fields already made accessible.
        List<Field> sortingFields = sortingFieldsCache.computeIfAbsent(clazz, key -> {
            List<Field> fields = new ArrayList<>();
            ReflectionUtils.doWithFields(key, field -> {
                if (field.getType().equals(Sorting.class)) {
                    ReflectionUtils.makeAccessible(field);
                    fields.add(field);
                }
            });
            return fields;
        });

        // Unset fields drop out and the rest sort by ascending order: name with order 2 and id
        // with order 1 give {id, name}, and the LinkedHashMap keeps that order.
        return sortingFields.stream()
                .map(field -> {
                    Sorting sorting = (Sorting) ReflectionUtils.getField(field, this);
                    return sorting != null ? Map.entry(field.getName(), sorting) : null;
                })
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingInt(entry -> entry.getValue().getOrder()))
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (a, b) -> b,
                        LinkedHashMap::new
                ));
    }

}
