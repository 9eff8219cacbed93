package su.obvaza.ads.device.util;

import lombok.experimental.UtilityClass;

import su.obvaza.ads.device.persistance.entity.Device;

/**
 * Утилитный класс для преобразования строковых статусов устройства в соответствующие
 * значения перечисления {@link Device.DeviceStatus}.
 * <p>
 * Этот класс предоставляет метод для конвертации строкового значения статуса в
 * один из статусов устройства, используемых в системе. Если строка не соответствует
 * известным статусам, возвращается статус {@link Device.DeviceStatus#UNKNOWN}.
 * <p>
 * Класс является финальным и содержит только статические методы.
 */
@UtilityClass
public class FilterStatusUtil {

    /**
     * Преобразует строковый статус устройства в соответствующий элемент перечисления
     * {@link Device.DeviceStatus}.
     *
     * @param deviceStatus строковое значение статуса устройства (например, "on", "off", "pending", "error")
     * @return соответствующий статус устройства из {@link Device.DeviceStatus}
     */
    public String convertStatus(String deviceStatus) {
        // Switching on null throws NullPointerException. Matching is case-sensitive, so "ON" maps
        // to UNKNOWN.
        return switch (deviceStatus) {
            // The method returns the constant's name, not the enum. For example, "on" gives
            // "CONNECTED" and "off" gives "NEW".
            case "off" ->
                    Device.DeviceStatus.NEW.name();
            case "pending" ->
                    Device.DeviceStatus.CONNECTING.name();
            case "on" ->
                    Device.DeviceStatus.CONNECTED.name();
            case "error" ->
                    Device.DeviceStatus.ERROR.name();
            default ->
                    Device.DeviceStatus.UNKNOWN.name();
        };
    }
}
