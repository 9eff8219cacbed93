/*
 * Turns an untyped JSON map into GroupEditPropertiesAdsFiles for bulk edits. Each optional field
 * becomes a NullableOptional: empty when the key is absent, and holding the value, possibly null,
 * when the key is present. A per-call Extractor wraps the map and does the key lookups and casts.
 * concatenateTags is the exception: it is a plain boolean defaulting to false.
 */
package su.obvaza.ads.content.api.converter;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

import su.obvaza.ads.common.types.NullableOptional;
import su.obvaza.ads.content.persistance.entity.AdsFile;
import su.obvaza.ads.content.service.GroupEditPropertiesAdsFiles;

@UtilityClass
public class MapToEditPropertiesConverter {

    public static GroupEditPropertiesAdsFiles fromMap(Map<String, Object> properties) {
        GroupEditPropertiesAdsFiles.GroupEditPropertiesAdsFilesBuilder groupEditProperties = GroupEditPropertiesAdsFiles.builder();
        Extractor extractor = new Extractor(properties);
        // The cast is unchecked, so elements are not verified as strings here. A JSON array like
        // [1,2] arrives as numbers and only fails where an element is read as String.
        groupEditProperties.tagIds(extractor.extractList("tagIds"));
        // The type parameter T is inferred from each builder setter. A mismatched JSON type, such
        // as a string for height, passes here unnoticed.
        groupEditProperties.height(extractor.extractSimpleObject("height"));
        groupEditProperties.width(extractor.extractSimpleObject("width"));
        groupEditProperties.name(extractor.extractSimpleObject("name"));
        groupEditProperties.path(extractor.extractSimpleObject("path"));
        // A string that matches no constant yields empty, the same as an absent key, so a
        // misspelled type is silently ignored rather than rejected.
        groupEditProperties.type(extractor.extractEnum("type", AdsFile.AdsFileType.class));
        // Only a JSON true gives true. An absent key, null, false or the string "true" all give
        // false.
        groupEditProperties.concatenateTags(extractor.extractBoolean("concatenateTags"));

        return groupEditProperties.build();
    }

    @RequiredArgsConstructor
    private static class Extractor {
        private final Map<String, Object> properties;

        public NullableOptional<List<String>> extractList(String key) {
            if (properties.containsKey(key)) {
                return NullableOptional.of((List<String>) properties.get(key));
            }
            return NullableOptional.empty();
        }

        public <T> NullableOptional<T> extractSimpleObject(String key) {
            if (properties.containsKey(key)) {
                return NullableOptional.of((T) properties.get(key));
            }
            return NullableOptional.empty();
        }

        public <T> NullableOptional<T> extractEnum(String key, Class<T> enumType) {
            if (properties.containsKey(key)) {
                if (properties.get(key) == null) {
                    return NullableOptional.of(null);
                }
                // Constants are scanned in declaration order and the first case-insensitive
                // toString match is returned. For example, "abc" matches a constant whose toString
                // is "ABC".
                for (T enumObject : enumType.getEnumConstants()) {
                    // With a single search string, equalsAnyIgnoreCase behaves like
                    // equalsIgnoreCase.
                    if (StringUtils.equalsAnyIgnoreCase(enumObject.toString(), properties.get(key).toString())) {
                        return NullableOptional.of(enumObject);
                    }
                }
            }
            return NullableOptional.empty();
        }

        public boolean extractBoolean(String key) {
            return Boolean.TRUE.equals(properties.get(key));
        }

    }
}
