/*
 * Extracts pixel dimensions and, for videos, duration from an uploaded media byte array.
 * getFileMeta checks the input and then sends images to ImageIO decoding and videos to Tika's
 * auto-detecting parser, whose metadata keys supply the values. The handled failure paths return a
 * placeholder FileMeta of 0x0 with duration -1 instead of throwing, so callers must check the
 * values rather than catch exceptions.
 */
package su.obvaza.ads.content.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.Set;

import javax.imageio.ImageIO;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.SAXException;

import su.obvaza.ads.content.service.domain.AdsFileInfo.AdsFileType;

@Slf4j
@UtilityClass
public class MediaFileUtil {


    /**
     * Sentinel duration meaning unknown. Images always get it, and videos get it when the duration
     * key is missing or not numeric.
     */
    private static final Double MISS_TIMELINE_CODE = -1d;

    public static FileMeta getFileMeta(byte[] bytes, AdsFileType type) {

        if (bytes == null || bytes.length == 0) {
            log.info("File is empty");
            return FileMeta.nullObject();
        }

        // Checking that file type is image or video
        if (type == null || !Set.of(AdsFileType.IMAGE, AdsFileType.VIDEO).contains(type)) {
            log.info("File should be image or video");
            return FileMeta.nullObject();
        }

        // The guard above leaves only IMAGE or VIDEO, so every non-IMAGE type reaching here is
        // treated as video.
        return Objects.equals(AdsFileType.IMAGE, type)
                ? getImageMeta(bytes)
                : getVideoMeta(bytes);
    }

    private static FileMeta getImageMeta(byte[] bytes) {
        try(ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
            // ImageIO.read returns null when no registered reader recognises the bytes, which is
            // handled below as an unsupported format.
            BufferedImage image = ImageIO.read(bais);

            if (image == null) {
                log.warn("Unsupported image format");
                return FileMeta.nullObject();
            }

            return FileMeta.imageMeta(image.getWidth(), image.getHeight());

        } catch (IOException e) {
            log.warn("Cannot get image resolution {}: ", e.getMessage());
            return FileMeta.nullObject();
        }
    }

    private static FileMeta getVideoMeta(byte[] bytes) {

        AutoDetectParser parser = new AutoDetectParser();
        Metadata metadata = new Metadata();
        BodyContentHandler handler = new BodyContentHandler();
        ParseContext context = new ParseContext();

        try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes)) {

            // Only the metadata filled in by the parse is used; the body text collected by the
            // handler is discarded.
            parser.parse(bis, handler, metadata, context);

            // Frame size is read from TIFF-named keys. A missing or non-integer value becomes 0,
            // so a video can come back as 0x0 with a valid duration.
            int width = parseInt(metadata.get("tiff:ImageWidth"));
            int height = parseInt(metadata.get("tiff:ImageLength"));
            // For example, "12.5" gives 12.5, while an absent or non-numeric value gives -1.
            double duration = parseDuration(metadata.get("xmpDM:duration"));

            return FileMeta.videoMeta(width, height, duration);

        } catch (IOException | TikaException | SAXException e) {
            log.error("Can't parse video", e);
            return FileMeta.nullObject();
        }
    }

    private static double parseDuration(String value) {
        if (value == null) return MISS_TIMELINE_CODE;
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return MISS_TIMELINE_CODE;
        }
    }

    /**
     * A decimal string such as "1920.0" fails Integer.parseInt and gives 0, the same as a missing
     * value.
     */
    private static int parseInt(String value) {
        if (value == null) return 0;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public record FileMeta(Integer width, Integer height, Double duration) {

        public static FileMeta nullObject() {
            return new FileMeta(0, 0, MISS_TIMELINE_CODE);
        }

        public static FileMeta imageMeta(Integer width, Integer height) {
            return new FileMeta(width, height, MISS_TIMELINE_CODE);
        }

        public static FileMeta videoMeta(Integer width, Integer height, Double duration) {
            return new FileMeta(width, height, duration);
        }
    }
}
