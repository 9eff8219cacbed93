/*
 * Pairs a licence file's name with its raw bytes as read from disk.
 */
package su.obvaza.ads.common.licence;

public record LicenseFile(String fileName, byte[] data) {
}
