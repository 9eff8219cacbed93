/*
 * One sort rule: a Spring Data direction, plus an order number that getSorting uses to rank rules,
 * lowest first.
 */
package su.obvaza.ads.device.service.sorting;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.data.domain.Sort;

@Getter
@Setter
@ToString
@Builder
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class Sorting {

    private Sort.Direction direction;

    private int order;

}
