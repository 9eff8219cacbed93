/*
 * Describes a time-of-day condition with two LocalTime values and an operator that picks BETWEEN
 * or a one-sided comparison.
 */
package su.obvaza.ads.common.filter;

import java.time.LocalTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TimeFilter implements ValueFilter {

  private LocalTime filter;

  private LocalTime filterTo;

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
