package su.obvaza.ads.device.api.dto;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.Builder;

import su.obvaza.ads.device.persistance.entity.Playlist;

@Builder
public record PlaylistDto(String id, String dateFrom, String dateTo, Boolean autoDelete,
                          List<PlaylistFileDto> files, Integer height, String name, String timeFrom,
                          String timeTo, List<Day> week, Integer width, Long totalDevices, Long unloadedDevices) {


    /**
     * The constants are lowercase so their names match the API text. Case is changed with
     * Locale.ENGLISH so the result does not depend on the default locale; for example, friday
     * becomes FRIDAY even under a Turkish locale.
     */
    public enum Day {
        sunday, monday, tuesday, wednesday, thursday, friday, saturday;

        public DayOfWeek toDayOfWeek() {
            return DayOfWeek.valueOf(name().toUpperCase(Locale.ENGLISH));
        }

        public static Day fromDayOfWeek(DayOfWeek dayOfWeek) {
            return Day.valueOf(dayOfWeek.name().toLowerCase(Locale.ENGLISH));
        }
    }

    /**
     * week and files are streamed directly and must be non-null, while null dates and times simply
     * become null. Dates must be ISO yyyy-MM-dd and times ISO HH:mm or HH:mm:ss, or parsing throws
     * DateTimeParseException. id and the two device counts are not carried into the Playlist.
     */
    public Playlist toDomain() {
        return Playlist.builder()
                .days(week.parallelStream().map(Day::toDayOfWeek).toList())
                .endDate(Optional.ofNullable(dateTo).map(LocalDate::parse).orElse(null))
                .autoDelete(autoDelete)
                .endTime(Optional.ofNullable(timeTo).map(LocalTime::parse).orElse(null))
                .width(width)
                .startTime(Optional.ofNullable(timeFrom).map(LocalTime::parse).orElse(null))
                .files(files.parallelStream().map(PlaylistFileDto::toDomain).toList())
                .startDate(Optional.ofNullable(dateFrom).map(LocalDate::parse).orElse(null))
                .height(height)
                .name(name)
                .build();
    }

    /**
     * The playlist id must be non-null, since toString is called on it. Times are written with
     * ISO_LOCAL_TIME, which always prints seconds. So a time sent as "09:10" comes back as
     * "09:10:00". total and unloaded are copied unchanged.
     */
    public static PlaylistDto fromDomain(Playlist playlist, Long total, Long unloaded) {
        return PlaylistDto.builder()
                .id(playlist.getId().toString())
                .dateFrom(Optional.ofNullable(playlist.getStartDate()).map(LocalDate::toString).orElse(null))
                .dateTo(Optional.ofNullable(playlist.getEndDate()).map(LocalDate::toString).orElse(null))
                .autoDelete(playlist.getAutoDelete())
                .name(playlist.getName())
                .timeFrom(Optional.ofNullable(playlist.getStartTime()).map(localTime -> localTime.format(DateTimeFormatter.ISO_LOCAL_TIME)).orElse(null))
                .timeTo(Optional.ofNullable(playlist.getEndTime()).map(localTime -> localTime.format(DateTimeFormatter.ISO_LOCAL_TIME)).orElse(null))
                .height(playlist.getHeight())
                .width(playlist.getWidth())
                .week(Optional.ofNullable(playlist.getDays()).map(dayOfWeeks -> dayOfWeeks.parallelStream().map(Day::fromDayOfWeek).toList()).orElse(null))
                .files(Optional.ofNullable(playlist.getFiles()).map(PlaylistFileDto::fromDomain).orElse(null))
                .totalDevices(total)
                .unloadedDevices(unloaded)
                .build();
    }
}
