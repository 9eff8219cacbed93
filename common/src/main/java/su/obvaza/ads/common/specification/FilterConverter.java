/*
 * Contract for turning one kind of value filter into a specification on the field that the path
 * function picks from the root.
 */
package su.obvaza.ads.common.specification;

import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Root;

import java.util.function.Function;

import org.springframework.data.jpa.domain.Specification;

import su.obvaza.ads.common.filter.ValueFilter;

public interface FilterConverter<T extends ValueFilter>
{
    Specification convert(Function<Root, Path> pathFunction, T filter);
}
