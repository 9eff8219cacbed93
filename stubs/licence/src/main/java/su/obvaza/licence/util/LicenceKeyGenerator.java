/*
 * Stand-in for the maker's licence library (su.obvaza.licence): the hardware id of this machine,
 * a SHA-256 of the product name, the machine id and the hardware addresses of its network interfaces.
 */
package su.obvaza.licence.util;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.TreeSet;

public final class LicenceKeyGenerator {

    private LicenceKeyGenerator() {
    }

    public static String getLicenceKey(String product) {
        try {
            final TreeSet<String> parts = new TreeSet<>();
            final Path machineId = Path.of("/etc/machine-id");
            if (Files.isReadable(machineId)) {
                parts.add(Files.readString(machineId).trim());
            }
            for (NetworkInterface networkInterface : NetworkInterface.networkInterfaces().toList()) {
                final byte[] address = networkInterface.getHardwareAddress();
                if (address != null && !networkInterface.isLoopback()) {
                    parts.add(HexFormat.of().formatHex(address));
                }
            }
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(product.getBytes(StandardCharsets.UTF_8));
            parts.forEach(part -> digest.update(part.getBytes(StandardCharsets.UTF_8)));
            return HexFormat.of().withUpperCase().formatHex(digest.digest(), 0, 16);
        } catch (Exception ex) {
            return "";
        }
    }
}
