/*
 * Describes a date-time condition as a first value, a second value and an operator that picks a
 * range or a one-sided comparison.
 */
package su.obvaza.ads.common.filter;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DateFilter implements ValueFilter {

  private LocalDateTime filter;

  private LocalDateTime filterTo;

  private Operator operator;

  /**
   * Each constant keeps its comparison symbol as a string.
   */
  @AllArgsConstructor
  public enum Operator {
    BETWEEN("BETWEEN"),
    LESS("<"),
    GREATER(">");

    private final String value;
  }
}
