/*
 * Builds a range predicate on a time field, choosing between, less-than or greater-than by the
 * filter's operator.
 */
package su.obvaza.ads.common.specification;

import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Root;

import java.io.Serializable;
import java.util.function.Function;

import org.springframework.data.jpa.domain.Specification;

import su.obvaza.ads.common.filter.TimeFilter;

public class TimeFilterConverter implements FilterConverter<TimeFilter>
{
    @Override
    public Specification convert(Function<Root, Path> pathFunction, TimeFilter filter) {
        // BETWEEN includes both bounds, and filterTo is read only there. LESS and GREATER both
        // compare against filter.
        return (Specification & Serializable) (root, query, criteriaBuilder) -> {
            Path path = pathFunction.apply(root);
            return switch (filter.getOperator()) {
                case BETWEEN -> criteriaBuilder.between(path, filter.getFilter(), filter.getFilterTo());
                case LESS -> criteriaBuilder.lessThan(path, filter.getFilter());
                case GREATER -> criteriaBuilder.greaterThan(path, filter.getFilter());
            };
        };
    }
}
