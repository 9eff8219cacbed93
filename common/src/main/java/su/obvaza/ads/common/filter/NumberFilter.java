/*
 * Describes an integer condition as a first value, a second value and an operator, and that
 * operator is written to and read from JSON as its symbol string.
 */
package su.obvaza.ads.common.filter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NumberFilter implements ValueFilter {

  private Integer filter;

  private Integer filterTo;

  private Operator operator;

  @AllArgsConstructor
  public enum Operator {
        BETWEEN("BETWEEN"),
        GREATER(">"),
        GREATER_OR_EQUALS(">="),
        LESS("<"),
        LESS_OR_EQUALS("<=");
      /**
       * Makes Jackson write each operator as its symbol, so LESS_OR_EQUALS becomes "<=".
       */
      @JsonValue
    private final String value;
    /**
     * Jackson calls this when reading an operator and needs an exact, case-sensitive symbol match:
     * ">=" gives GREATER_OR_EQUALS, while "ge" or null throws IllegalArgumentException.
     */
    @JsonCreator
    public static Operator fromValue(String value) {
      return Arrays.stream(Operator.values())
              .filter(operator -> operator.value.equals(value))
              .findFirst()
              .orElseThrow(() -> new IllegalArgumentException("Unknown operator: " + value));
    }
  }
}
