/*
 * Runs one unload for a device through the shared AdSyncExecutor and asks the same executor
 * whether the device still differs from the source directory.
 */
package su.obvaza.ads.sharecontent.service.rsync;

import io.vavr.control.Either;

import java.nio.file.Path;

import lombok.AllArgsConstructor;

import su.obvaza.ads.sharecontent.service.adsync.AdSyncExecutor;

@AllArgsConstructor
public class AdSyncUnloadProcess implements UnloadProcess {

    /**
     * Because this final field has an initial value, the Lombok constructor leaves it out and
     * takes only deviceId, sourceDir and speedLimit.
     */
    private final AdSyncExecutor executor = AdSyncExecutor.INSTANCE;
    private final String deviceId;
    private final String sourceDir;
    private final Integer speedLimit;

    @Override
    public Either<UnloadProcessError, Boolean> unload() {
        // A null or zero limit becomes Long.MAX_VALUE, meaning no cap, while 500 is passed as 500;
        // once execute returns, the result is always Right(true).
        executor.execute(deviceId, Path.of(sourceDir), speedLimit != null && speedLimit != 0 ? speedLimit : Long.MAX_VALUE);
        return Either.right(true);
    }

    @Override
    public boolean isSomethingToUpdate() {
        return executor.isHasDiff(deviceId, Path.of(sourceDir));
    }
}
