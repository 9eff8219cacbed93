/*
 * Accumulates filters into one JPA specification. create starts from an always-true conjunction,
 * each hasField call ANDs the predicate made by the converter registered for the filter's class,
 * and build returns the result. The builder is mutable and returns itself, so calls chain.
 */
package su.obvaza.ads.common.specification;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Root;

import java.io.Serializable;
import java.util.Map;
import java.util.function.Function;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import su.obvaza.ads.common.filter.BooleanFilter;
import su.obvaza.ads.common.filter.DateFilter;
import su.obvaza.ads.common.filter.NumberFilter;
import su.obvaza.ads.common.filter.TextFilter;
import su.obvaza.ads.common.filter.TimeFilter;
import su.obvaza.ads.common.filter.ValueFilter;

@AllArgsConstructor
public class SpecificationBuilder
{
    private Specification specification;

    /**
     * Keyed by exact class, so hasField finds a converter only for instances of exactly these five
     * classes.
     */
    private static Map<Class<? extends ValueFilter>, FilterConverter> filterConverter =
            Map.of(TextFilter.class, new TextFilterConverter(),
                   NumberFilter.class, new NumberFilterConverter(),
                   DateFilter.class, new DateFilterConverter(),
                   TimeFilter.class, new TimeFilterConverter(),
                   BooleanFilter.class, new BooleanFilterConverter());

    public static SpecificationBuilder create() {
        return new SpecificationBuilder(
                Specification.where((Specification & Serializable) (root, query, criteriaBuilder)
                        -> criteriaBuilder.conjunction()));
    }

    public <T> Specification<T> build() {
        return specification;
    }

    /**
     * A null filter leaves the specification unchanged, so optional filters can be passed straight
     * in; a filter class missing from the map gets a null converter, and the call fails.
     */
    @SuppressWarnings({"all"})
    public SpecificationBuilder hasField(String fieldName, ValueFilter filter) {
        if (filter == null) {
            return this;
        }

        FilterConverter converter = filterConverter.get(filter.getClass());
        specification = specification.and(converter.convert(pathFunction(fieldName), filter));

        return this;
    }

    /**
     * A dotted name becomes a left join plus an attribute, for example "owner.name" joins owner
     * and reads name; only the first two segments are used.
     */
    private static Function<Root, Path> pathFunction(String fieldName) {
        if (fieldName.contains(".")) {
            String tableName = StringUtils.split(fieldName, '.')[0];
            String embeddedFieldName = StringUtils.split(fieldName, '.')[1];

            return root -> root.join(tableName, JoinType.LEFT).get(embeddedFieldName);
        } else {
            return root -> root.get(fieldName);
        }
    }
}
