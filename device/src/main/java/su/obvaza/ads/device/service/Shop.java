package su.obvaza.ads.device.service;

/**
 * Магазин (подразделение).
 *
 * @param id код магазина
 * @param name наименование магазина
 */
public record Shop(String id, String name) {
}
