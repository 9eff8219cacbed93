package su.obvaza.ads.device.service.utils;

import jakarta.persistence.criteria.Path;

import java.util.List;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

import org.springframework.data.jpa.domain.Specification;

import su.obvaza.ads.common.filter.BooleanFilter;
import su.obvaza.ads.common.filter.TextFilter;
import su.obvaza.ads.common.specification.SpecificationBuilder;
import su.obvaza.ads.device.persistance.entity.Device;
import su.obvaza.ads.device.persistance.entity.Playlist;
import su.obvaza.ads.device.service.filter.DeviceFilter;
import su.obvaza.ads.device.service.filter.PlaylistFilter;

/**
 * Утилитный класс для создания JPA-спецификаций, используемых для фильтрации
 * и выборки данных из базы данных по заданным критериям.
 * <p>
 * Этот класс предоставляет набор статических методов, которые строят
 * {@link Specification} для различных типов фильтров и сущностей, например,
 * для фильтрации устройств ({@link Device}) по различным параметрам,
 * а также для фильтрации плейлистов ({@link Playlist}).
 * <p>
 * Класс финальный и содержит только статические методы для создания
 * спецификаций на основе переданных фильтров.
 */
@UtilityClass
public class SpecificationUtil {

    /**
     * Создает спецификацию для фильтрации устройств ({@link Device}) на основе
     * переданного фильтра {@link DeviceFilter}; теги проверяются через поле {@code tags.tagId}.
     *
     * @param filter фильтр, содержащий параметры для фильтрации устройств
     * @return спецификация для фильтрации устройств по базовым полям и полю тегов
     */
    public static Specification<Device> fromFilter(final DeviceFilter filter) {
        // Unlike fromFilterWithTags, tag ids here go through the same field matching as the other
        // criteria.
        return baseDeviceFilter(filter)
                .hasField("tags.tagId", filter.getTagIds())
                .build();
    }

    /**
     * Создает спецификацию для фильтрации устройств ({@link Device}), имеющих все теги
     * из переданного фильтра {@link DeviceFilter}.
     *
     * @param filter фильтр, содержащий параметры для фильтрации устройств, включая теги
     * @return спецификация для фильтрации устройств по базовым полям и тегам
     */
    public static Specification<Device> fromFilterWithTags(final DeviceFilter filter) {
        // The base criteria are built first, and the all-tags condition is ANDed onto them.
        return baseDeviceFilter(filter).<Device>build().and(DeviceTagSpecification.hasAllTags(filter.getTagIds()));
    }

    /**
     * Создает базовый построитель спецификации для фильтрации устройств ({@link Device}) без учета тегов.
     *
     * @param filter фильтр для фильтрации устройств
     * @return построитель спецификации для фильтрации устройств по основным полям
     */
    private static SpecificationBuilder baseDeviceFilter(final DeviceFilter filter) {
        // The strings are entity attribute names and need not match the filter field names:
        // uploadSpeedLimit maps to "unloadSpeedLimit", and lastUpdateStatus maps to
        // "lastUnloadState". Renaming an entity attribute needs the matching string changed here.
        return SpecificationBuilder.create()
                .hasField("name", filter.getName())
                .hasField("type", filter.getType())
                .hasField("status", filter.getStatus())
                .hasField("localityId", filter.getLocalityId())
                .hasField("regionId", filter.getRegionId())
                .hasField("shopId", filter.getShopId())
                .hasField("id", filter.getId())
                .hasField("memoryQuota", filter.getMemoryQuota())
                .hasField("unloadSpeedLimit", filter.getUploadSpeedLimit())
                .hasField("playlists.id", filter.getPlaylistIds())
                .hasField("lastUnloadState", filter.getLastUpdateStatus());
    }

    /**
     * Возвращает спецификацию для фильтрации устройств ({@link Device}), исключая
     * те, которые имеют идентификаторы, указанные в списке.
     *
     * @param ids список идентификаторов устройств, которые следует исключить
     * @return спецификация для исключения устройств по указанным идентификаторам
     */
    public static Specification<Device> excludeIds(final List<String> ids) {
        return Specification.where((root, query, cb) ->
                cb.not(root.get("id").in(ids))
        );
    }

    /**
     * Возвращает спецификацию для фильтрации устройств ({@link Device}) по статусу.
     *
     * @param status статус устройства для фильтрации
     * @return спецификация для фильтрации устройств по заданному статусу
     */
    public static Specification<Device> hasStatus(final Device.DeviceStatus status) {
        return ((root, query, cb) ->
                cb.equal(root.get("status"), status)
        );
    }

    /**
     * Создает спецификацию для фильтрации плейлистов ({@link Playlist}) на основе
     * переданного фильтра {@link PlaylistFilter}.
     *
     * @param filter фильтр, содержащий параметры для фильтрации плейлистов
     * @return спецификация для фильтрации плейлистов по заданным критериям
     * @throws NullPointerException если фильтр равен null
     */
    public static Specification<Playlist> fromFilter(final PlaylistFilter filter) {
        // Date and time bounds map onto the playlist's own range: dateFrom goes to startDate,
        // dateTo to endDate, timeFrom to startTime and timeTo to endTime.
        return SpecificationBuilder.create()
                .hasField("id", filter.getId())
                .hasField("name", filter.getName())
                .hasField("height", filter.getHeight())
                .hasField("width", filter.getWidth())
                .hasField("endDate", filter.getDateTo())
                .hasField("startDate", filter.getDateFrom())
                .hasField("startTime", filter.getTimeFrom())
                .hasField("endTime", filter.getTimeTo())
                .hasField("daysString", filter.getWeek() == null ? null : new TextFilter(
                        filter.getWeek().getFilter().parallelStream().map(String::toUpperCase).collect(Collectors.toSet()), TextFilter.Operator.CONTAINS))
                .<Playlist>build().and(hasAutoDelete(filter.getAutoDelete()));
    }

    /**
     * A null filter yields conjunction(), so nothing is restricted. TRUE keeps only autoDelete =
     * true. FALSE, or a filter with no value, keeps rows that are false or NULL, so rows never set
     * count as not auto-deleted.
     */
    private static Specification<Playlist> hasAutoDelete(BooleanFilter filter) {
        return (root, query, criteriaBuilder) -> {
            if (filter == null) {
                return criteriaBuilder.conjunction();
            }
            final Path<Boolean> autoDelete = root.get("autoDelete");

            if (Boolean.TRUE.equals(filter.getFilter())) {
                return criteriaBuilder.isTrue(autoDelete);
            }
            return criteriaBuilder.or(
                    criteriaBuilder.isFalse(autoDelete),
                    criteriaBuilder.isNull(autoDelete)
            );
        };
    }
}
