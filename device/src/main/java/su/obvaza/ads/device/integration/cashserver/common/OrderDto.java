/*
 * Describes one sort key as a property name plus an ASC or DESC direction, with direction values
 * that match the constant names.
 */
package su.obvaza.ads.device.integration.cashserver.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrderDto {
    private DirectionEnum direction;
    private String property;

    public enum DirectionEnum {
        ASC("ASC"),
        DESC("DESC");

        @Getter
        private final String value;

        /**
         * Returns the bare value, so string conversion yields exactly ASC or DESC.
         */
        @Override
        public String toString() {
            return value;
        }

        DirectionEnum(String value) {
            this.value = value;
        }
    }
}
