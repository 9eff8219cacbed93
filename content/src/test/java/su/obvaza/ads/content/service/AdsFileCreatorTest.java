/*
 * Tests how AdsFileCreator.TemplateFactory names a new file or directory whose name is already
 * taken in the path. A mocked repository answers whether names exist.
 */
package su.obvaza.ads.content.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.mock.web.MockMultipartFile;

import su.obvaza.ads.content.persistance.entity.AdsFile;
import su.obvaza.ads.content.persistance.repository.AdsFilesRepository;

class AdsFileCreatorTest {

    private final AdsFilesRepository repository = mock(AdsFilesRepository.class);

    @Test
    void marksATakenFileNameAsACopyBeforeItsExtension() {
        // Answers in order: report.final.txt is taken and its copy is free; README and
        // README_копия are taken and the second copy is free. The suffix goes before the last dot
        // only, or at the end when there is no dot.
        when(repository.exists(any(Specification.class))).thenReturn(true, false, true, true, false);
        AdsFileCreator.TemplateFactory template = new AdsFileCreator.TemplateFactory("/", repository);

        assertThat(template.file().create(new MockMultipartFile("files", "report.final.txt", null, new byte[]{1})).getName())
                .isEqualTo("report.final_копия.txt");
        assertThat(template.file().create(new MockMultipartFile("files", "README", null, new byte[]{1})).getName())
                .isEqualTo("README_копия_копия");
    }

    @Test
    void numbersATakenDirectoryNameAfterTheHighestNumberInUse() {
        when(repository.existsByPathAndName("/", "Акции")).thenReturn(true);
        // The numbers in use are 2 and 10. Names that are not the base name plus a bracketed
        // number are ignored, so the new directory gets 10 + 1 = 11.
        when(repository.findNameByPathAndNameStartingWith("/", "Акции"))
                .thenReturn(List.of("Акции", "Акции (2)", "Акции (10)", "Акции старые", "Акции (x)"));
        // save hands back its argument, so create returns the entity it built.
        when(repository.save(any(AdsFile.class))).thenAnswer(call -> call.getArgument(0));

        assertThat(new AdsFileCreator.TemplateFactory("/", repository).directory().create("Акции").getName()).isEqualTo("Акции (11)");
    }
}
