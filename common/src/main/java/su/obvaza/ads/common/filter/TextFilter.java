/*
 * A filter over a set of text values, compared by EQUALS unless another operator is set.
 */
package su.obvaza.ads.common.filter;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TextFilter implements ValueFilter {

  private Set<String> filter;

  private Operator operator = Operator.EQUALS;

  public enum Operator {
    EQUALS,
    CONTAINS,
    STARTS_WITH
  }
}
