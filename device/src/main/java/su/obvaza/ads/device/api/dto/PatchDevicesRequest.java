/*
 * Mutable request body that pairs a DeviceSelector with an untyped property map. In that map a
 * missing key and a key set to null can be told apart, which is the distinction
 * MapToEditPropertiesConverter.fromMap draws.
 */
package su.obvaza.ads.device.api.dto;

import java.util.Map;

import lombok.Data;

import su.obvaza.ads.device.service.DeviceSelector;

@Data
public class PatchDevicesRequest {

    private DeviceSelector selector;
    private Map<String, Object> properties;
}
