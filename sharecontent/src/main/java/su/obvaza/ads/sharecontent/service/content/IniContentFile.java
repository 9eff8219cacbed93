/*
 * Maintains a device's playlist INI file, with one section per playlist and one "id.trackName"
 * subsection per track. Updates are delete-then-append: matching sections are cut out by a line
 * scanner and the file is rewritten, then fresh section text is appended. Section text is built
 * from playlist fields and time restrictions; null values become "unlimited". Track urls are
 * written relative to the INI file's directory. getSectionVersions reads back each section's
 * version with a regex over the whole file.
 */
package su.obvaza.ads.sharecontent.service.content;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

/**
 * Instances come only from fromFile, which ensures the file exists before any read.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class IniContentFile {

  private final File iniFile;

  @SneakyThrows
  public static IniContentFile fromFile(File iniFile) {
    if (!iniFile.exists()) {
      iniFile.createNewFile();
    }
    return new IniContentFile(iniFile);
  }

  /**
   * Rewrites the whole file through removeSections, so untouched sections survive unchanged apart
   * from whitespace trimming. IOException is rethrown unchecked.
   */
  public void deleteSections(List<String> sectionNames) {
    try {
      List<String> lines = FileUtils.readLines(iniFile, StandardCharsets.UTF_8.name());
      List<String> updatedLines = removeSections(lines, sectionNames);
      FileUtils.writeLines(iniFile, StandardCharsets.UTF_8.name(), updatedLines);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Name matching is exact or by "name." prefix, so removing "p1" also drops "p1.song" but keeps
   * "p10".
   */
  private List<String> removeSections(List<String> lines, List<String> sectionNames) {
    List<String> updatedLines = new ArrayList<>();
    var lineAnalyzer = new LineAnalyzer(lines);
    while (lineAnalyzer.hasNext()) {
      Map.Entry<String, List<String>> section = lineAnalyzer.nextSection();
      // Lines before the first header come back with a null key and are not kept.
      if (section.getKey() != null && sectionNames.parallelStream()
          .noneMatch(sectionToRemove -> sectionToRemove.equals(section.getKey())
              || section.getKey().startsWith(sectionToRemove + "."))) {
        updatedLines.addAll(section.getValue());
      }
    }
    return updatedLines;
  }

  /**
   * Single-use cursor over the file's lines; each nextSection call advances it past one section.
   */
  @RequiredArgsConstructor
  private static class LineAnalyzer {

    private final List<String> lines;
    private int cursor;

    /**
     * Collects a header and every following line up to the next header. On break the cursor stays
     * on that header, so the next call starts there; lines before any header are skipped.
     */
    public Map.Entry<String, List<String>> nextSection() {
      List<String> sectionLines = new ArrayList<>();
      String sectionName = null;
      while (cursor < lines.size()) {
        // Lines are trimmed here and stored trimmed, so indentation is lost on rewrite.
        String currentLine = lines.get(cursor).trim();
        if (currentLine.startsWith("[") && currentLine.endsWith("]")) {
          if (sectionName != null) {
            break;
          } else {
            sectionName = currentLine.substring(1, currentLine.length() - 1);
          }
        }
        if (sectionName != null) {
          sectionLines.add(currentLine);
        }
        cursor++;
      }
     return Map.entry(sectionName, sectionLines);
    }

    public boolean hasNext() {
      return cursor < lines.size();
    }

  }

  /**
   * Existing sections for these playlist ids (and their track subsections) are removed first, so
   * re-sending a playlist replaces rather than duplicates it.
   */
  public void formSections(List<Playlist> playlists) throws IOException {
    if (iniFile.exists()) {
      deleteSections(playlists.parallelStream().map(Playlist::getId).toList());
    }
    for(Playlist playlist : playlists) {
      formSection(playlist);
    }
  }

  /**
   * Only sections containing a version key before the next "[" match, so track subsections are
   * left out. For example, "[p1]\nname = a\nversion = 7\n" maps p1 to "7". Repeated section names
   * keep the last match.
   */
  public Map<String, String> getSectionVersions() throws IOException {
    Map<String, String> sectionVersions = new HashMap<>();

    // Считываем содержимое INI файла
    String content = Files.readString(iniFile.toPath());

    // Регулярное выражение для поиска секций и их параметров
    Pattern sectionPattern = Pattern.compile("\\[(.+?)\\][^\\[]*version\\s*=\\s*(.+?)(\\s|$)");
    // The value group stops at the first whitespace, so a version containing spaces is cut at the
    // first space.
    Matcher matcher = sectionPattern.matcher(content);

    // Извлекаем секции и версии
    while (matcher.find()) {
      String section = matcher.group(1).trim();  // Извлекаем имя секции
      String version = matcher.group(2).trim();  // Извлекаем версию
      sectionVersions.put(section, version);
    }

    return sectionVersions;
  }

  /**
   * Appends; the caller must already have deleted any old copy of this section.
   */
  private void formSection(Playlist playlist) throws IOException {
    String section = buildPlayListSection(playlist);
    Files.writeString(iniFile.toPath(), section, StandardOpenOption.APPEND, StandardOpenOption.CREATE);
  }

  /**
   * The old Placeholder section is always removed. A new one is appended only for a non-null
   * placeholder, and it stores just the file name because the file is linked beside the INI.
   */
  public void formPlaceholder(Placeholder placeholder) throws IOException {
    deleteSections(List.of("Placeholder"));
    if (placeholder != null) {
      String placeholderSection = new StringBuilder()
          .append("[%s]\n".formatted("Placeholder"))
          .append("url = %s\n".formatted(placeholder.getAbsolutePathToFile().toFile().getName()))
          .append(System.lineSeparator()).toString();
      Files.writeString(iniFile.toPath(), placeholderSection, StandardOpenOption.APPEND, StandardOpenOption.CREATE);
    }
  }

  private String buildPlayListSection(Playlist playlist) {
    // The final replaceAll turns any line ending in "= null" into "= unlimited", for example a
    // null version or name. The blank line from System.lineSeparator() separates the header block
    // from the track subsections.
    return new StringBuilder()
        .append("[%s]\n".formatted(playlist.getId()))
        .append("name = %s\n".formatted(playlist.getName()))
        .append("startDate = %s\n".formatted(formatDate(playlist.getTimeRestrict().getStartDate())))
        .append("endDate = %s\n".formatted(formatDate(playlist.getTimeRestrict().getEndDate())))
        .append("startTime = %s\n".formatted(formatTime(playlist.getTimeRestrict().getStartTime())))
        .append("endTime = %s\n".formatted(formatTime(playlist.getTimeRestrict().getEndTime())))
        .append("days = %s\n".formatted(DaysFormatter.convertToShortNames(
            playlist.getTimeRestrict().getDays())))
        .append("version = %s\n".formatted(playlist.getVersion()))
        .append(System.lineSeparator()).append(buildTrackSubSections(playlist))
        .toString().replaceAll("(?m)= null$", "= unlimited");
  }

  /**
   * Expects each track path to already point at its hard link inside the playlist directory,
   * giving urls such as "p1/song.mp4".
   */
  private String buildTrackSubSections(Playlist playlist) {
    StringBuilder subSectionBuilders = new StringBuilder();
    for (Track track : playlist.getTracks()) {
      // relativize requires both paths to be absolute; the tracks' paths were made absolute by the
      // loader's link step.
      Path relativePath = iniFile.getParentFile().toPath().toAbsolutePath()
          .relativize(track.getAbsolutPathToFile());
      subSectionBuilders.append("[%s.%s]\n".formatted(playlist.getId(), track.getName()))
          .append("url = %s\n".formatted(relativePath));
      // timeplay is written only when set; there is no "unlimited" default for it.
      if (track.getTimePlay() != null) {
        subSectionBuilders.append("timeplay = %s\n".formatted(track.getTimePlay()));
      }
      subSectionBuilders.append(System.lineSeparator());
    }
    return subSectionBuilders.toString();
  }

  /**
   * Day.month.four-digit-year, with a null date meaning no bound.
   */
  private static String formatDate(LocalDate localDate) {
    if (localDate == null) {
      return "unlimited";
    }
    return localDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
  }

  /**
   * 24-hour hours:minutes, e.g. 9:05 gives "09:05". A null time means no bound.
   */
  private static String formatTime(LocalTime localTime) {
    if (localTime == null) {
      return "unlimited";
    }
    return localTime.format(DateTimeFormatter.ofPattern("HH:mm"));
  }

}
