package su.obvaza.ads.sharecontent.service.rsync;

import io.vavr.control.Either;

/**
 * Sends the content of a sync catalog to its device.
 */
interface UnloadProcess {

    /**
     * Sends what changed; right when the exchange went through.
     */
    Either<UnloadProcessError, Boolean> unload();

    /**
     * Whether the device still misses something of the catalog.
     */
    boolean isSomethingToUpdate();

    /**
     * Marker for unload failures. Each implementation carries its own detail.
     */
    interface UnloadProcessError {
    }
}
