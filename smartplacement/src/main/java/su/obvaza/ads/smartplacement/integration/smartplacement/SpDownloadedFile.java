package su.obvaza.ads.smartplacement.integration.smartplacement;

/**
 * Content of a downloaded file together with its content type.
 */
public record SpDownloadedFile(byte[] content, String contentType) {
}
