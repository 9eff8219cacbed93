package su.obvaza.ads.device.service.utils;

/**
 * Исключение, которое выбрасывается при возникновении ошибок во время построения JPA спецификаций.
 * Используется для сигнализации о проблемах при создании критериев запросов к базе данных.
 * <p>
 * Наследуется от {@link RuntimeException}, что позволяет не объявлять его в <code>throws</code>
 * и не требовать обязательной обработки.
 */
public class SpecificationBuildException extends RuntimeException {
    /**
     * A fixed serialVersionUID keeps the serialized form stable across class changes.
     */
    private static final long serialVersionUID = 3481907265519043782L;

    /**
     * Создает новое исключение с указанным сообщением об ошибке.
     *
     * @param message сообщение, описывающее причину исключения
     */
    public SpecificationBuildException(final String message) {
        super(message);
    }
}
