package su.obvaza.ads.sharecontent.service.content;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TimeRestrict {

  /**
   * Each null field is written as "unlimited" in the playlist's INI section.
   */
  private LocalTime startTime;

  private LocalTime endTime;

  private DayOfWeek[] days;

  private LocalDate startDate;

  private LocalDate endDate;
}
