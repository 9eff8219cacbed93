/*
 * Turns a boolean filter into a specification matching rows whose field, chosen by the path
 * function, equals the filter value.
 */
package su.obvaza.ads.common.specification;

import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Root;

import java.io.Serializable;
import java.util.function.Function;

import org.springframework.data.jpa.domain.Specification;

import su.obvaza.ads.common.filter.BooleanFilter;

public class BooleanFilterConverter implements FilterConverter<BooleanFilter>
{
    @Override
    public Specification convert(Function<Root, Path> pathFunction, BooleanFilter filter) {
        // The intersection cast also makes the lambda Serializable.
        return (Specification & Serializable) (root, query, criteriaBuilder)
                -> criteriaBuilder.equal(pathFunction.apply(root), filter.getFilter());
    }
}
