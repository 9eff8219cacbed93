package su.obvaza.ads.common.util;

import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import su.obvaza.ads.common.filter.TextFilter;

/**
 * The {@code SpecificationBuilder} class is used to build a {@link Specification} for querying data from the database.
 * It provides methods to add filters to the query based on various criteria.
 */

@AllArgsConstructor
public class SpecificationBuilder {

    /**
     * Reassigned by every hasField call, so one builder instance carries one growing chain of
     * conditions.
     */
    private Specification specification;

    /**
     * Creates a new instance of {@code SpecificationBuilder}.
     *
     * @return A new instance of {@code SpecificationBuilder}.
     */
    public static SpecificationBuilder create() {
        return new SpecificationBuilder(Specification.where((Specification<Object> & Serializable) (root, query, criteriaBuilder) -> criteriaBuilder.conjunction()));
    }

    /**
     * Builds the specification.
     *
     * @param <T> The type of the domain model.
     * @return The built specification.
     */
    public <T> Specification<T> build() {
        return specification;
    }

    /**
     * Adds a filter to the query based on the value of a text field.
     *
     * @param fieldName The name of the field to filter on.
     * @param value     The filter to apply.
     * @return The {@code SpecificationBuilder} instance for method chaining.
     */
    public SpecificationBuilder hasField(final String fieldName, final TextFilter value) {
        if (value == null) {
            return this;
        }
        // Only the first two segments count: "a.b.c" joins a and reads b.
        if (!fieldName.contains(".")) {
            specification = specification.and(textValuesToPredicate(null, fieldName, value.getFilter(), value.getOperator()));
        } else {
            final String tableName = StringUtils.split(fieldName, '.')[0];
            final String embeddedFieldName = StringUtils.split(fieldName, '.')[1];
            specification = specification.and(textValuesToPredicate(tableName, embeddedFieldName, value.getFilter(), value.getOperator()));
        }
        return this;
    }

    /**
     * Converts a set of text values to a predicate.
     *
     * @param tableName   The name of the table to query.
     * @param fieldName   The name of the field to filter on.
     * @param values      The set of values to filter with.
     * @param operator    The operator to apply to the values.
     * @return The predicate based on the given values and operator.
     */
    @SuppressWarnings("unchecked")
    private static Specification textValuesToPredicate(final String tableName, final String fieldName, final Set<String> values, final TextFilter.Operator operator) {
        return (Specification<Object> & Serializable) (root, query, criteriaBuilder) -> {
            if (values == null) {
                return criteriaBuilder.conjunction();
            }
            // A join without a type is an inner join, so rows without the joined entity are
            // excluded. The join is made again each time the predicate is built.
            Path path = tableName != null ? root.join(tableName).get(fieldName) : root.get(fieldName);
            Class javaType = path.getJavaType();
            // Supertypes of String, such as Object, also take this branch.
            if (javaType.isAssignableFrom(String.class)) {
                return switch (operator) {
                    // E.g. "ab" gives "ab%" for STARTS_WITH and "%ab%" for CONTAINS. The patterns
                    // are ORed, and an empty set ORs nothing, which matches no row.
                    case STARTS_WITH -> criteriaBuilder.or(values.stream().map(value -> criteriaBuilder.like(path, value + "%")).toArray(Predicate[]::new));
                    case CONTAINS -> criteriaBuilder.or(values.stream().map(value -> criteriaBuilder.like(path, "%" + value + "%")).toArray(Predicate[]::new));
                    // The default covers EQUALS, which matches the exact values.
                    default -> path.in(values);
                };
            } else if (javaType.isEnum()) {
                List enumValues = toEnumObjects(javaType, values);
                // Values that name no constant were dropped before the IN test.
                return path.as(path.getJavaType()).in(enumValues);
            } else if (javaType.isAssignableFrom(Long.class)) {
                return path.in(values);
            }
            // Other field types fail when the query is built, not in hasField.
            throw new IllegalArgumentException("Can not cast String to %s".formatted(javaType));
        };
    }

    /**
     * Converts strings to the enum constants whose string form matches them, ignoring case.
     *
     * @param enumClass The enum class to convert to.
     * @param values    A set of strings representing the enum constants.
     * @return A list of enum objects.
     */
    private static <T> List<T> toEnumObjects(Class<T> enumClass, Set<String> values) {
        // The result follows enum declaration order and holds each constant once, however often it
        // is named.
        T[] enumObjects = enumClass.getEnumConstants();
        List<T> enumValues = new ArrayList<>(values.size());
        for (T enumObject : enumObjects) {
            values.parallelStream()
                    .filter(value -> StringUtils.equalsAnyIgnoreCase(value, enumObject.toString()))
                    .findAny()
                    .ifPresent(value -> enumValues.add(enumObject));
        }
        return enumValues;
    }
}
