package su.obvaza.ads.sharecontent.service.content;

import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

@UtilityClass
class DaysFormatter {

  /**
   * The days as short English names joined by commas, e.g. "Mon,Fri"; {@code null} when no days are given.
   */
  static String convertToShortNames(DayOfWeek[] days) {
    if (days == null || days.length == 0) {
      return null;
    }
    // Sorted in DayOfWeek order from Monday, so the input order does not matter: FRI, MON gives
    // Mon,Fri.
    return Arrays.stream(days)
        .sorted()
        .map(day -> day.getDisplayName(TextStyle.SHORT, Locale.ENGLISH))
        .collect(Collectors.joining(","));
  }
}
