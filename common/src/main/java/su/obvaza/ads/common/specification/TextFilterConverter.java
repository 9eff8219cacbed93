/*
 * Converts a text filter, a set of strings plus an operator, into a predicate whose form depends
 * on the field's Java type. String and Long fields are matched by value or substring, and enum
 * fields by constant name. Any other type is rejected when the specification is applied, not when
 * it is built.
 */
package su.obvaza.ads.common.specification;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import su.obvaza.ads.common.filter.TextFilter;

public class TextFilterConverter implements FilterConverter<TextFilter>
{
    @Override
    public Specification convert(Function<Root, Path> pathFunction, TextFilter filter) {
        return textValuesToPredicate(pathFunction, filter);
    }

    @SuppressWarnings({"unchecked"})
    private static Specification textValuesToPredicate(Function<Root, Path> pathFunction, TextFilter filter) {
        // The type check runs inside the lambda because the field type is known only once the path
        // is resolved against a root. A null filter or null value set yields an always-true
        // predicate.
        return (Specification & Serializable) (root, query, criteriaBuilder) -> {
            if (filter == null || filter.getFilter() == null) {
                return criteriaBuilder.conjunction();
            }

            Path path = pathFunction.apply(root);
            Class javaType = path.getJavaType();

            // Passes when the field type is String or Long, or a supertype of either.
            if (javaType.isAssignableFrom(String.class)
                    || javaType.isAssignableFrom(Long.class)
            ) {
                return textFilterToPredicate(criteriaBuilder, path, filter);
            } else if (javaType.isEnum()) {
                return path.in(toEnumObjects(javaType, filter.getFilter()));
            } else {
                throw new IllegalArgumentException("Can not cast String to %s".formatted(javaType));
            }
        };
    }

    private static Predicate textFilterToPredicate(CriteriaBuilder criteriaBuilder,
                                                   Path path,
                                                   TextFilter filter)
    {
        // EQUALS becomes IN over the values, and an empty set instead requires the field to be
        // null; every other operator builds substring tests.
        if (filter.getOperator() != TextFilter.Operator.EQUALS) {
            return buildLikePredicates(criteriaBuilder, path, filter.getFilter());
        } else {
            return filter.getFilter().isEmpty()
                    ? criteriaBuilder.isNull(path)
                    : path.in(filter.getFilter());
        }
    }

    /**
     * ORs one LIKE '%value%' per value, so {"ab","cd"} matches any field containing either; with
     * no values the empty disjunction is false.
     */
    private static Predicate buildLikePredicates(CriteriaBuilder criteriaBuilder,
                                                 Path path, Collection<String> values)
    {
        ArrayList<Predicate> predicates = new ArrayList<>(values.size());

        for (String value : values) {
            predicates.add(criteriaBuilder.like(path, "%" + value + "%"));
        }

        return criteriaBuilder.or(predicates.toArray(Predicate[]::new));
    }

    /**
     * Keeps each constant whose toString equals some value ignoring case, in declaration order;
     * unmatched values are dropped, e.g. {"active","x"} against ACTIVE, CLOSED gives [ACTIVE].
     */
    @SuppressWarnings({"all"})
    private static <T> List<T> toEnumObjects(Class<T> enumClass, Set<String> values) {
        T[] enumObjects = enumClass.getEnumConstants();
        ArrayList<T> enumValues = new ArrayList<>(values.size());

        for (T enumObject : enumObjects) {
            values.parallelStream()
                    .filter(value -> StringUtils.equalsAnyIgnoreCase(value, enumObject.toString()))
                    .findAny()
                    .ifPresent(value -> enumValues.add(enumObject));
        }

        return enumValues;
    }
}
