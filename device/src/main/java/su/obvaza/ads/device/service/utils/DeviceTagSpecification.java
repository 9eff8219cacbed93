package su.obvaza.ads.device.service.utils;

import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.util.Collection;
import java.util.Set;

import lombok.experimental.UtilityClass;

import org.springframework.data.jpa.domain.Specification;

import su.obvaza.ads.common.filter.TextFilter;
import su.obvaza.ads.device.persistance.entity.Device;
import su.obvaza.ads.device.persistance.entity.Tag;

/**
 * Утилитный класс для построения {@link Specification} для сущности {@link Device},
 * которые фильтруют по тегам (сущность {@link Tag}).
 * <p>
 * Этот класс создает JPA-спецификации, которые могут быть использованы в репозиториях
 * Spring Data JPA для выполнения сложных запросов к базе данных.
 * <p>
 * Класс является финальным и имеет приватный конструктор, так как предназначен
 * только для использования статических методов.
 */
@UtilityClass
public class DeviceTagSpecification {

    /**
     * Создает спецификацию, которая фильтрует устройства, имеющие все теги
     * из переданного текстового фильтра.
     *
     * @param filter текстовый фильтр, содержащий набор тегов
     * @return спецификация для фильтрации устройств по тегам из фильтра,
     * или пустая спецификация, если фильтр равен null или не содержит тегов
     */
    public static Specification<Device> hasAllTags(final TextFilter filter) {
        // A null filter disables tag filtering; a filter whose tag collection is null or empty
        // does the same through the overload below.
        if (filter == null) {
            return noFilter();
        }
        return hasAllTags(filter.getFilter());
    }

    /**
     * Создает спецификацию, которая фильтрует устройства, имеющие все указанные теги.
     * <p>
     * Спецификация использует подзапрос для поиска устройств, которые связаны со всеми
     * указанными тегами и количество связанных тегов соответствует количеству переданных тегов.
     *
     * @param tagIds коллекция идентификаторов тегов, по которым нужно фильтровать устройства
     * @return спецификация для фильтрации устройств по указанным тегам,
     * или пустая спецификация, если коллекция тегов null или пуста
     */
    public static Specification<Device> hasAllTags(final Collection<String> tagIds) {
        if (tagIds == null || tagIds.isEmpty()) {
            return noFilter();
        }

        // Duplicates are removed so the HAVING count can be reached: for ["a","a","b"] a device
        // can match at most 2 distinct tags, never 3. Set.copyOf throws NullPointerException on a
        // null element.
        final Set<String> distinctTagIds = Set.copyOf(tagIds);

        return (root, query, criteriaBuilder) -> {
            // The subquery can only be built from a CriteriaQuery, so a missing one fails here
            // with a clear message rather than a NullPointerException.
            if (query == null) {
                throw new SpecificationBuildException("CriteriaQuery is required to build tag subquery");
            }
            final Subquery<String> subquery = query.subquery(String.class);
            final Root<Device> subDevice = subquery.from(Device.class);
            final Join<Device, Tag> tagJoin = subDevice.join("tags");

            // This keeps a device only if the count of its distinct tags within the requested set
            // equals the set size. For {a,b}, a device tagged a,b,c counts 2 and is kept, while
            // one tagged only a counts 1 and is dropped.
            subquery.select(subDevice.get("id"))
                    .where(tagJoin.get("tagId").in(distinctTagIds))
                    .groupBy(subDevice.get("id"))
                    .having(
                            criteriaBuilder.equal(
                                    criteriaBuilder.countDistinct(tagJoin.get("tagId")),
                                    (long) distinctTagIds.size()
                            )
                    );

            return criteriaBuilder.in(root.get("id")).value(subquery);
        };
    }

    private static Specification<Device> noFilter() {
        // An always-true predicate leaves other specifications combined with and() unchanged.
        return (root, query, criteriaBuilder) -> criteriaBuilder.conjunction();
    }
}
