/*
 * Abstract base for choosing devices, which Jackson deserializes from JSON whose "type" property
 * picks the subclass: "IDS" yields IdsSelector and "FILTERS" yields FiltersSelector.
 */
package su.obvaza.ads.device.service;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Data;

@Data
@JsonTypeInfo(
        use  = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type"
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = IdsSelector.class, name = "IDS"),
        @JsonSubTypes.Type(value = FiltersSelector.class, name = "FILTERS")
})
public abstract class DeviceSelector {
}
