package su.obvaza.ads.sharecontent.service.rsync;

import io.vavr.control.Either;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import su.obvaza.ads.common.types.HostAddress;

/**
 * rsync over ssh from the catalog's content directory to {@code user@host:targetDir}.
 */
@Slf4j
@RequiredArgsConstructor
class RsyncUnloadProcess implements UnloadProcess {

    private final RsyncProperties properties;

    @Override
    public Either<UnloadProcessError, Boolean> unload() {
        // The output is not used. A successful run always yields true.
        return run(false).map(output -> true);
    }

    @Override
    public boolean isSomethingToUpdate() {
        // In a dry run, --out-format=%n prints one line per file that would be sent, so any output
        // means work remains. A failed dry run also counts as something to update.
        return run(true).map(output -> !output.isBlank()).getOrElse(true);
    }

    private Either<UnloadProcessError, String> run(boolean dryRun) {
        try {
            final Process process = new ProcessBuilder(command(dryRun)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // Standard output is read to the end before waitFor. Standard error goes to this
            // process's own stream, so no pipe can fill and stall the child.
            final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            final int exitCode = process.waitFor();
            if (exitCode == 0) {
                return Either.right(output);
            }
            log.debug("rsync to {} ended with code {}: {}", properties.host(), exitCode, output);
            // Exit codes with a known critical description become RsyncCriticalError. Others
            // become a plain RsyncError carrying the code.
            return Either.left(CriticalRsyncErrors.getDescription(exitCode)
                    .<RsyncError>map(RsyncError.RsyncCriticalError::new)
                    .orElseGet(() -> new RsyncError("rsync ended with code %s".formatted(exitCode))));
        } catch (IOException ex) {
            return Either.left(new RsyncError(ex.getMessage()));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return Either.left(new RsyncError(ex.getMessage()));
        }
    }

    private List<String> command(boolean dryRun) {
        // -r recurses, -L copies symlink targets, -t keeps modification times, and --delete
        // removes target files that are gone from the source.
        final List<String> command = new ArrayList<>(List.of("rsync", "-rLt", "--delete", "--out-format=%n",
                "-e", "ssh -i %s -o StrictHostKeyChecking=no -o UserKnownHostsFile=/dev/null -o BatchMode=yes -o LogLevel=ERROR"
                        .formatted(properties.pathToKey())));
        if (dryRun) {
            command.add("--dry-run");
        }
        // Null or 0 means no bandwidth limit.
        if (properties.speedLimit() != null && properties.speedLimit() != 0) {
            command.add("--bwlimit=" + properties.speedLimit());
        }
        // A port in the host value is dropped. A value that does not parse is used as given.
        final String host = HostAddress.fromString(properties.host()).map(HostAddress::getHost).getOrElse(properties.host());
        // The trailing slash copies the directory's contents into the target, not the directory
        // itself.
        command.add(properties.pathToContent() + "/");
        command.add("%s@%s:%s".formatted(properties.userName(), host, properties.pathToTargetDir()));
        return command;
    }

    record RsyncProperties(String host, String userName, String pathToKey, String pathToContent,
                           String pathToTargetDir, Integer speedLimit) {
    }

    @Getter
    @RequiredArgsConstructor
    static class RsyncError implements UnloadProcessError {
        private final String message;

        static final class RsyncCriticalError extends RsyncError {
            RsyncCriticalError(String message) {
                super(message);
            }
        }
    }
}
