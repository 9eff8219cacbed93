package su.obvaza.ads.device.service;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

import su.obvaza.ads.device.integration.cashserver.CsShopApi;

/**
 * Сервис получения информации о магазинах (подразделениях).
 */
@Service
@AllArgsConstructor
public class ShopService {

    private final CsShopApi csShopApi;

    /**
     * Получить список всех магазинов.
     *
     * @return список магазинов
     */
    public List<Shop> getShops() {
        // Delegates to the cash server shop API on every call; nothing is cached in this service.
        return csShopApi.findAll();
    }
}
