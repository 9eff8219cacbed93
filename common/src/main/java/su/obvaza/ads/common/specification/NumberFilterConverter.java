/*
 * Builds a comparison predicate on a numeric field, with the form chosen by the number filter's
 * operator.
 */
package su.obvaza.ads.common.specification;

import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Root;

import java.io.Serializable;
import java.util.function.Function;

import org.springframework.data.jpa.domain.Specification;

import su.obvaza.ads.common.filter.NumberFilter;

public class NumberFilterConverter implements FilterConverter<NumberFilter>
{
    @Override
    public Specification convert(Function<Root, Path> pathFunction, NumberFilter filter) {
        // BETWEEN uses both bounds inclusively; for example, filter 5 and filterTo 10 match 5
        // through 10. LESS reads filterTo, while GREATER, GREATER_OR_EQUALS and LESS_OR_EQUALS
        // read filter.
        return (Specification & Serializable) (root, query, criteriaBuilder) -> {
            Path path = pathFunction.apply(root);
            return switch (filter.getOperator()) {
                case BETWEEN -> criteriaBuilder.between(path, filter.getFilter(), filter.getFilterTo());
                case GREATER -> criteriaBuilder.greaterThan(path, filter.getFilter());
                case GREATER_OR_EQUALS -> criteriaBuilder.greaterThanOrEqualTo(path, filter.getFilter());
                case LESS -> criteriaBuilder.lessThan(path, filter.getFilterTo());
                case LESS_OR_EQUALS -> criteriaBuilder.lessThanOrEqualTo(path, filter.getFilter());
            };
        };
    }
}
