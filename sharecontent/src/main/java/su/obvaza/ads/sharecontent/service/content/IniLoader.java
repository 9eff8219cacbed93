/*
 * Writes playlists to a device's sync catalog as hard links plus a playlist.ini, under one lock
 * per device. Unloading creates or prunes each playlist directory, links every track into it,
 * rewrites the INI sections, then optionally swaps the placeholder link. Removal deletes INI
 * sections and directories. Replacement removes directories not in the new set, then unloads. Each
 * public call finishes by rewriting the TF checksum manifest of the content directory, so the
 * manifest reflects the state after the change.
 */
package su.obvaza.ads.sharecontent.service.content;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.springframework.stereotype.Service;

import su.obvaza.ads.sharecontent.persistance.filesystem.SyncCatalog;
import su.obvaza.ads.sharecontent.persistance.filesystem.SyncCatalogResolver;

@Slf4j
@Service
@RequiredArgsConstructor
public class IniLoader implements ContentLoader {

  private static final String ADS_INI = "playlist.ini";
  private final SyncCatalogResolver syncCatalogResolver;
  /**
   * One lock per device id, created on first use and kept for the life of the service; different
   * devices proceed in parallel.
   */
  private final ConcurrentMap<String, ReentrantLock> locks = new ConcurrentHashMap<>();

  @Override
  public void unloadPlaylists(String deviceId, List<Playlist> playlistLists, Placeholder placeholder) {
    ReentrantLock lock = locks.computeIfAbsent(deviceId, k->new ReentrantLock());
    lock.lock();
    try {
      internalUnloadPlaylists(deviceId, playlistLists, placeholder);
      // The manifest is written only after the content is fully updated; if an IOException aborts
      // earlier, no new manifest is written.
      TransactionFile.in(syncCatalogResolver.createOrOpenForDevice(deviceId).pathToContent())
          .create();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    } finally {
      lock.unlock();
    }
  }

  /**
   * The order matters. Track links are created before formSections because createNewLinks rewrites
   * each track path to its link, and the INI urls are derived from those paths.
   */
  private void internalUnloadPlaylists(String deviceId, List<Playlist> playlistLists,
      Placeholder placeholder) throws IOException {
    SyncCatalog syncCatalog = syncCatalogResolver.createOrOpenForDevice(deviceId);
    Path pathToContent = syncCatalog.pathToContent();
    Path pathToTemp = syncCatalog.pathToTemp();
    for (Playlist playlist:playlistLists) {
      // resolveInside rejects ids such as ".." or "../x" that would leave the content directory.
      var playlistDir = resolveInside(pathToContent, playlist.getId());
      if (!playlistDir.toFile().exists()) {
        playlistDir.toFile().mkdir();
      } else {
        // An existing directory is pruned so files no longer in the playlist, or pointing at
        // different sources, are gone before new links are made.
        deleteOldLinks(playlistDir, playlist);
      }
      createNewLinks(playlistDir, playlist.getTracks());
    }
    // Created empty if absent, so formSections always has a file to append to.
    IniContentFile adsIni = IniContentFile.fromFile(pathToContent.resolve(ADS_INI).toFile());

    adsIni.formSections(playlistLists);

    if (placeholder != null) {
      var fileName = placeholder.getAbsolutePathToFile().toFile().getName();
      var hardLink = pathToContent.resolve(fileName);
      // The symlink in the temp area records which hard link is the current placeholder, so the
      // previous one can be found and deleted even when its file name differs.
      var symbolicLink = pathToTemp.resolve("link_to_placeholder");
      if (Files.exists(symbolicLink, LinkOption.NOFOLLOW_LINKS)) {
        Path oldPlaceholderHardLink = Files.readSymbolicLink(symbolicLink);
        Files.deleteIfExists(oldPlaceholderHardLink);
      }
      // Files.createLink fails if the target already exists, so any same-named link is removed
      // first.
      Files.deleteIfExists(hardLink);
      Files.createLink(hardLink, placeholder.getAbsolutePathToFile());
      Files.deleteIfExists(symbolicLink);
      // Repointed after the new hard link exists, so the next call deletes this one.
      Files.createSymbolicLink(symbolicLink, hardLink);
      adsIni.formPlaceholder(placeholder);
    }
  }

  /**
   * Hard links require source and link on the same file system; a cross-device source fails with
   * an IOException.
   */
  private void createNewLinks(Path playlistDir, Track... tracks) throws IOException {
    for (Track track : tracks) {
      String trackId = track.getName();
      Path existPath = track.getAbsolutPathToFile();
      Path hardLink = resolveInside(playlistDir, trackId);
      // An existing link is kept because deleteOldLinks already removed any that pointed at a
      // different file.
      if (!hardLink.toFile().exists()) {
        Files.createLink(hardLink, existPath);
      }
      // Mutates the caller's Track so later INI writing uses the in-catalog link path.
      track.setAbsolutPathToFile(hardLink.toAbsolutePath());
    }
  }

  @Override
  public void removePlaylists(String deviceId, List<String> ids) {
    ReentrantLock lock = locks.computeIfAbsent(deviceId, k->new ReentrantLock());
    lock.lock();
    try {
      internalRemovePlaylists(deviceId, ids);
      TransactionFile.in(syncCatalogResolver.createOrOpenForDevice(deviceId).pathToContent())
          .create();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    } finally {
      lock.unlock();
    }
  }

  @SneakyThrows
  private void internalRemovePlaylists(String deviceId, List<String> ids) {
    Path content = syncCatalogResolver.createOrOpenForDevice(deviceId).pathToContent();
    var adsIniFile = content.resolve(ADS_INI).toFile();
    IniContentFile.fromFile(adsIniFile).deleteSections(ids);

    for(String id : ids) {
      try {
        FileUtils.forceDelete(resolveInside(content, id).toFile());
      } catch (FileNotFoundException ex) {
        log.trace("Playlist {} already deleted", id, ex);
      }
    }
  }

  /**
   * Replace playlist on existing
   * @param deviceId replaceable for
   * @param newPlaylists set of new playlists
   */
  @Override
  public void replacePlaylists(String deviceId, List<Playlist> newPlaylists, Placeholder placeholder) {
    ReentrantLock lock = locks.computeIfAbsent(deviceId, (k)->new ReentrantLock());
    lock.lock();
    try {
      SyncCatalog syncCatalog = syncCatalogResolver.createOrOpenForDevice(deviceId);
      // Only subdirectories count as playlists, so playlist.ini and TF in the same directory are
      // ignored.
      File[] existPlaylists = syncCatalog.pathToContent().toFile().listFiles();
      List<String> newPlaylistIds = newPlaylists.parallelStream().map(Playlist::getId).toList();
      List<String> notActualPlaylists = Arrays.stream(existPlaylists)
          .filter(File::isDirectory)
          .map(File::getName)
          .filter(playlistCatalog -> !newPlaylistIds.contains(playlistCatalog))
          .toList();
      // Stale playlists are removed before unloading, so the catalog ends holding exactly the new
      // ids as directories.
      internalRemovePlaylists(deviceId, notActualPlaylists);
      internalUnloadPlaylists(deviceId, newPlaylists, placeholder);
      TransactionFile.in(syncCatalogResolver.createOrOpenForDevice(deviceId).pathToContent())
          .create();
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Normalizes both paths and requires the result to be strictly inside base. For example, base
   * "/c" with "a/../b" passes, while "../x" or "." throws IllegalArgumentException. The returned
   * path is the unnormalized base.resolve(name).
   */
  private static Path resolveInside(Path base, String name) {
    Path normalizedBase = base.toAbsolutePath().normalize();
    Path resolved = normalizedBase.resolve(name).normalize();
    if (!resolved.startsWith(normalizedBase) || resolved.equals(normalizedBase)) {
      throw new IllegalArgumentException("Invalid name: " + name);
    }
    return base.resolve(name);
  }

  private static void deleteOldLinks(Path playlistDir, Playlist playlist) {
    // Maps track name to source path; if names repeat, the first track wins.
    Map<String, Path> newFiles = Arrays.stream(playlist.getTracks()).collect(Collectors
        .toMap(k->k.getName(), v->v.getAbsolutPathToFile(), (existing, replacement)->existing));

    // With a null directory filter, iterateFiles lists only files directly in playlistDir. A file
    // is deleted if its name is not a current track, is not the same file as that track's source,
    // or cannot be compared.
    Iterator<File> filesForDelete = FileUtils.iterateFiles(playlistDir.toFile(), new IOFileFilter() {
      @Override
      public boolean accept(File file) {
        if (!newFiles.keySet().contains(file.getName())) {
          return true;
        }
        try {
          return !Files.isSameFile(file.toPath(), newFiles.get(file.getName()));
        } catch (IOException e) {
          log.error("Can not compare files {} {}", file.getPath(), newFiles.get(file.getName()), e);
          return true;
        }
      }

      public boolean accept(File file, String s) {
        return false;
      }
    }, null);

    while(filesForDelete.hasNext()) {
      filesForDelete.next().delete();
    }
  }

}
