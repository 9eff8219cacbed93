/*
 * Runs RsyncUnloadProcess against real directories under a JUnit temporary folder. Content is
 * pushed to a device folder and files missing from the source are deleted there. The check reports
 * whether anything is still to send, and failures are sorted into critical and ordinary rsync
 * errors by exit code. The helper process builds the properties from a fixed address, a module
 * name, a key file, a source directory and the device target.
 */
package su.obvaza.ads.sharecontent.service.rsync;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * rsync as the exchange runs it; ssh is the test stand-in of src/test/bin.
 */
class RsyncUnloadProcessTest {

    @TempDir
    Path dir;

    @Test
    void sendsTheCatalogRemovesWhatLeftItAndTellsWhenNothingIsLeftToSend() throws Exception {
        Path source = Files.createDirectories(dir.resolve("content/1"));
        Files.writeString(source.resolve("a.png"), "a");
        Path target = Files.createDirectories(dir.resolve("device"));
        Files.writeString(target.resolve("old.png"), "old");
        RsyncUnloadProcess process = process(Files.writeString(dir.resolve("key"), "key").toString(), dir.resolve("content").toString(), 100);

        assertThat(process.isSomethingToUpdate()).isTrue();
        // unload returns an Either-like result: get reads the success value and getLeft the error.
        assertThat(process.unload().get()).isTrue();

        assertThat(target.resolve("1/a.png")).hasContent("a");
        // old.png was in the target but not in the source, so the sync deletes it.
        assertThat(target.resolve("old.png")).doesNotExist();
        // Once synced, nothing differs. A new source file makes the check true again.
        assertThat(process.isSomethingToUpdate()).isFalse();
        Files.writeString(source.resolve("b.png"), "b");
        assertThat(process.isSomethingToUpdate()).isTrue();
    }

    @Test
    void tellsACriticalErrorByItsExitCodeFromOneToTryAgain() throws Exception {
        // Without a key file, either exit code 255 or 12 may come back, so the message is matched
        // against both descriptions.
        RsyncUnloadProcess noKey = process(dir.resolve("missing-key").toString(), dir.toString(), 0);
        assertThat(noKey.unload().getLeft()).isInstanceOf(RsyncUnloadProcess.RsyncError.RsyncCriticalError.class)
                .extracting("message").isIn(CriticalRsyncErrors.getDescription(255).get(), CriticalRsyncErrors.getDescription(12).get());

        // A missing source gives an rsync error that is not critical, so it is one to try again.
        RsyncUnloadProcess noSource = process(Files.writeString(dir.resolve("key"), "key").toString(), dir.resolve("missing").toString(), 0);
        UnloadProcess.UnloadProcessError error = noSource.unload().getLeft();
        assertThat(error).isInstanceOf(RsyncUnloadProcess.RsyncError.class).isNotInstanceOf(RsyncUnloadProcess.RsyncError.RsyncCriticalError.class);
    }

    private RsyncUnloadProcess process(String key, String content, int speedLimit) {
        return new RsyncUnloadProcess(new RsyncUnloadProcess.RsyncProperties("127.0.0.1:49152", "obvaza-ads", key, content,
                dir.resolve("device").toString(), speedLimit));
    }
}
