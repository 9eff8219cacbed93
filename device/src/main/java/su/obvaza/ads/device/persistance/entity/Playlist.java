package su.obvaza.ads.device.persistance.entity;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

import su.obvaza.ads.common.types.ContentSource;

/**
 * With the builder, only files defaults to an empty list; every other field starts as null.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "playlists")
public class Playlist {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    @Enumerated(EnumType.STRING)
    private ContentSource source;
    private LocalDate startDate;
    private LocalDate endDate;
    private LocalTime startTime;
    private LocalTime endTime;
    private Integer width;
    private Integer height;
    private Boolean autoDelete;
    /** The version of the playlist that the unload logs compare. */
    private String stamp;
    /**
     * Stored in the days column as comma-joined names through DaysConverter.
     */
    @Convert(converter = DaysConverter.class)
    private List<DayOfWeek> days;
    /** The days as they are stored, e.g. "MONDAY,FRIDAY", for filtering. */
    @Column(name = "days", insertable = false, updatable = false)
    private String daysString;
    /**
     * With orphanRemoval, a file dropped from this list is deleted. The link is the playlistId
     * column of the file rows.
     */
    @Builder.Default
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "playlistId")
    private List<PlaylistFile> files = new ArrayList<>();

    /**
     * Each call stores a new random value, so any change of stamp marks a new version.
     */
    public void updateStamp() {
        stamp = UUID.randomUUID().toString();
    }

    public static class DaysConverter implements AttributeConverter<List<DayOfWeek>, String> {

        @Override
        public String convertToDatabaseColumn(List<DayOfWeek> days) {
            // [MONDAY, FRIDAY] becomes "MONDAY,FRIDAY", and an empty list becomes an empty string.
            return days == null ? null : days.stream().map(DayOfWeek::name).collect(Collectors.joining(","));
        }

        @Override
        public List<DayOfWeek> convertToEntityAttribute(String days) {
            // StringUtils.split drops empty tokens, so "" gives an empty list and "MONDAY,,FRIDAY"
            // gives two days. An unknown name throws, and the result cannot be modified.
            return days == null ? null : Arrays.stream(StringUtils.split(days, ',')).map(DayOfWeek::valueOf).toList();
        }
    }
}
