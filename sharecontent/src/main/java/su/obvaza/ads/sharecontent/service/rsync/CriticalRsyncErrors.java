/*
 * Holds a table from rsync exit codes to Russian descriptions, filled once in a static block and
 * read by getDescription.
 */
package su.obvaza.ads.sharecontent.service.rsync;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class CriticalRsyncErrors {

    /**
     * Only the listed codes have entries, so 0, 10 or 24 have none. The map is public and mutable,
     * so a put made elsewhere changes what getDescription returns for every caller.
     */
    public static final Map<Integer, String> ERROR_DESCRIPTIONS = new ConcurrentHashMap<>();

    static {
        ERROR_DESCRIPTIONS.put(1, "Синтаксическая ошибка или неверное использование");
        ERROR_DESCRIPTIONS.put(2, "Несовместимость протокола");
        ERROR_DESCRIPTIONS.put(3, "Ошибки доступа к файлам или каталогам");
        ERROR_DESCRIPTIONS.put(4, "Действие не поддерживается (64-битные файлы или несовместимые опции)");
        ERROR_DESCRIPTIONS.put(5, "Ошибка запуска клиент-серверного протокола");
        ERROR_DESCRIPTIONS.put(6, "Демон не может писать в лог-файл");
        ERROR_DESCRIPTIONS.put(11, "Ошибка ввода-вывода файлов");
        ERROR_DESCRIPTIONS.put(12, "Ошибка в потоке данных протокола rsync");
        ERROR_DESCRIPTIONS.put(14, "Ошибка межпроцессного взаимодействия");
        ERROR_DESCRIPTIONS.put(20, "Прерывание (SIGUSR1 или SIGINT)");
        ERROR_DESCRIPTIONS.put(21, "Ошибка системного вызова waitpid()");
        ERROR_DESCRIPTIONS.put(22, "Ошибка выделения памяти");
        ERROR_DESCRIPTIONS.put(25, "Лимит --max-delete остановил удаление");
        ERROR_DESCRIPTIONS.put(30, "Процесс остановлен из-за бездействия (возможно проблемы с сетью или с диском устройства)");
        ERROR_DESCRIPTIONS.put(255, "Ошибка ssh подключения");
    }


    /**
     * Wraps the map lookup, so an unlisted code gives Optional.empty(): getDescription(24) is
     * empty, while getDescription(30) returns the text about a stop caused by inactivity.
     */
    public static Optional<String> getDescription(int exitCode) {
        return Optional.ofNullable(ERROR_DESCRIPTIONS.get(exitCode));
    }
}
