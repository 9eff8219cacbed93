package su.obvaza.ads.application;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import su.obvaza.ads.common.filter.BooleanFilter;
import su.obvaza.ads.common.filter.DateFilter;
import su.obvaza.ads.common.filter.NumberFilter;
import su.obvaza.ads.common.filter.TextFilter;
import su.obvaza.ads.common.filter.TimeFilter;
import su.obvaza.ads.common.specification.SpecificationBuilder;
import su.obvaza.ads.device.persistance.entity.Playlist;
import su.obvaza.ads.device.persistance.repository.PlaylistRepository;

/**
 * The filters of the list requests as the queries they become.
 */
class FilterSpecificationTest extends ApplicationTest {

    @Autowired
    private PlaylistRepository playlistRepository;

    /**
     * Every query is narrowed by the random mark, so rows saved by other tests or earlier runs
     * never enter a result, and the exact matches hold.
     */
    @Test
    void filtersByTextNumberDateTimeAndBoolean() {
        String mark = UUID.randomUUID().toString();
        save("small " + mark, 640, LocalDate.of(2026, 3, 1), LocalTime.of(8, 0), true);
        save("large " + mark, 1920, LocalDate.of(2026, 9, 1), LocalTime.of(20, 0), false);
        // Each filter below is combined with this one, and a second filter on the same field
        // narrows further, as the EQUALS check on name shows.
        TextFilter ours = new TextFilter(Set.of(mark), TextFilter.Operator.CONTAINS);

        assertThat(find(SpecificationBuilder.create().hasField("name", ours)
                .hasField("name", new TextFilter(Set.of("small " + mark), TextFilter.Operator.EQUALS)))).containsExactly("small " + mark);
        assertThat(find(SpecificationBuilder.create().hasField("name", ours)
                .hasField("width", new NumberFilter(1000, 2000, NumberFilter.Operator.BETWEEN)))).containsExactly("large " + mark);
        // The bound is inclusive: a width of exactly 640 still matches, and LESS_OR_EQUALS reads
        // only the first value.
        assertThat(find(SpecificationBuilder.create().hasField("name", ours)
                .hasField("width", new NumberFilter(640, null, NumberFilter.Operator.LESS_OR_EQUALS)))).containsExactly("small " + mark);
        // The filter takes a LocalDateTime while endDate is a date; June 1 lies between the March
        // and September end dates.
        assertThat(find(SpecificationBuilder.create().hasField("name", ours)
                .hasField("endDate", new DateFilter(LocalDateTime.of(2026, 6, 1, 0, 0), null, DateFilter.Operator.GREATER)))).containsExactly("large " + mark);
        assertThat(find(SpecificationBuilder.create().hasField("name", ours)
                .hasField("startTime", new TimeFilter(LocalTime.of(7, 0), LocalTime.of(9, 0), TimeFilter.Operator.BETWEEN)))).containsExactly("small " + mark);
        assertThat(find(SpecificationBuilder.create().hasField("name", ours)
                .hasField("autoDelete", new BooleanFilter(false)))).containsExactly("large " + mark);
        // 12:00 lies between the 8:00 and 20:00 start times, so GREATER with one bound keeps only
        // the large playlist.
        assertThat(find(SpecificationBuilder.create().hasField("name", ours)
                .hasField("startTime", new TimeFilter(LocalTime.of(12, 0), null, TimeFilter.Operator.GREATER)))).containsExactly("large " + mark);
        // each of several partial text values matches
        assertThat(playlistRepository.findAll(su.obvaza.ads.common.util.SpecificationBuilder.create().hasField("name", ours)
                .hasField("name", new TextFilter(Set.of("mall", "arge"), TextFilter.Operator.CONTAINS)).<Playlist>build()))
                .extracting(Playlist::getName).containsExactlyInAnyOrder("small " + mark, "large " + mark);
        // Several STARTS_WITH values are alternatives: "sm" matches one name and "la" the other,
        // and both come back.
        assertThat(playlistRepository.findAll(su.obvaza.ads.common.util.SpecificationBuilder.create().hasField("name", ours)
                .hasField("name", new TextFilter(Set.of("sm", "la"), TextFilter.Operator.STARTS_WITH)).<Playlist>build()))
                .extracting(Playlist::getName).containsExactlyInAnyOrder("small " + mark, "large " + mark);
    }

    private void save(String name, int width, LocalDate endDate, LocalTime startTime, boolean autoDelete) {
        playlistRepository.save(Playlist.builder().name(name).width(width).endDate(endDate).startTime(startTime).autoDelete(autoDelete).build());
    }

    /**
     * Names come in repository order; each check above expects a single name, so that order does
     * not matter.
     */
    private List<String> find(SpecificationBuilder builder) {
        return playlistRepository.findAll(builder.<Playlist>build()).stream().map(Playlist::getName).toList();
    }
}
