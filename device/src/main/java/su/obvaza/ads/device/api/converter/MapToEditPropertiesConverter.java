/*
 * Turns a loosely typed property map from a group edit request into a GroupEditPropertiesDevice,
 * reading each known key through a private Extractor that wraps the map. Most fields become a
 * NullableOptional: empty() when the key is absent, and built with of(...) whenever the key is
 * present, even if its value is null. That keeps a missing key apart from an explicit null. The
 * one exception is concatenateTags, a plain boolean, and keys the method does not read are
 * ignored.
 */
package su.obvaza.ads.device.api.converter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

import su.obvaza.ads.common.types.NullableOptional;
import su.obvaza.ads.device.persistance.entity.Device;
import su.obvaza.ads.device.service.GroupEditPropertiesDevice;

@UtilityClass
public class MapToEditPropertiesConverter {

    /**
     * Each of the ten keys is read on its own. Some map keys differ from the builder names:
     * playlistIds feeds playListIds, type feeds deviceType and updateMode feeds
     * playlistUpdateMode. The map itself must not be null, since every extractor calls methods on
     * it.
     */
    public static GroupEditPropertiesDevice fromMap(Map<String, Object> properties) {
        GroupEditPropertiesDevice.GroupEditPropertiesDeviceBuilder groupEditProperties = GroupEditPropertiesDevice.builder();

        Extractor extractor = new Extractor(properties);
        groupEditProperties.playListIds(extractor.extractList("playlistIds"));
        groupEditProperties.tagIds(extractor.extractList("tagIds"));
        groupEditProperties.uploadSpeedLimit(extractor.extractSimpleObject("uploadSpeedLimit"));
        groupEditProperties.localityId(extractor.extractSimpleObject("localityId"));
        groupEditProperties.regionId(extractor.extractSimpleObject("regionId"));
        groupEditProperties.shopId(extractor.extractSimpleObject("shopId"));
        groupEditProperties.deviceType(extractor.extractEnum("type", Device.DeviceType.class));
        groupEditProperties.playlistUpdateMode(extractor.extractEnum("updateMode", Device.PlaylistUpdateMode.class));
        groupEditProperties.concatenateTags(extractor.extractBoolean("concatenateTags"));
        groupEditProperties.memoryQuota(extractor.extractSimpleObject("memoryQuota"));

        return groupEditProperties.build();
    }


    @RequiredArgsConstructor
    private static class Extractor {

        /**
         * The caller's map, shared rather than copied; Extractor only reads it.
         */
        private final Map<String, Object> properties;

        /**
         * A present, non-null value must be either a List or a String array. An array is wrapped
         * with Arrays.asList, which is backed by that array. A List is passed through as it is,
         * without checking its element types.
         */
        public NullableOptional<List<String>> extractList(String key) {
            if (properties.containsKey(key)) {
                // an explicit null clears the list
                if (properties.get(key) == null) {
                    return NullableOptional.of(List.of());
                }
                if (List.class.isAssignableFrom(properties.get(key).getClass())) {
                    return NullableOptional.of((List<String>) properties.get(key));
                } else {
                    return NullableOptional.of(Arrays.asList((String[]) properties.get(key)));
                }
            }
            return NullableOptional.empty();
        }

        /**
         * Unlike the other extractors this returns a plain boolean. Only a Boolean true value
         * yields true, so an absent key, a null value or the string "true" all give false.
         */
        public boolean extractBoolean(String key) {
            return Boolean.TRUE.equals(properties.get(key));
        }

        /**
         * Any present key gives of(value), even when it maps to null. The cast to T is unchecked,
         * so the value's real type is not verified here. Example: {"shopId": null} gives of(null),
         * while a map without shopId gives empty().
         */
        public <T> NullableOptional<T> extractSimpleObject(String key) {
            if (properties.containsKey(key)) {
                return NullableOptional.of((T) properties.get(key));
            }

            return NullableOptional.empty();
        }

        /**
         * Compares each constant's toString() with the value's toString(), ignoring case, and
         * returns the first match. For example, if a constant prints as HYBRID, the value "hybrid"
         * selects it. An explicit null gives of(null), while an unrecognised value ends up the
         * same as an absent key.
         */
        public <T> NullableOptional<T> extractEnum(String key, Class<T> enumType) {
            if (properties.containsKey(key)) {
                if (properties.get(key) == null) {
                    return NullableOptional.of(null);
                }

                T[] constants = enumType.getEnumConstants();

                for (T enumObject : constants) {
                    if (StringUtils.equalsAnyIgnoreCase(enumObject.toString(), properties.get(key).toString())) {
                        return NullableOptional.of(enumObject);
                    }
                }
            }

            //Если ничего не подошло, то возвращаем пустое значение
            return NullableOptional.empty();
        }
    }
}
