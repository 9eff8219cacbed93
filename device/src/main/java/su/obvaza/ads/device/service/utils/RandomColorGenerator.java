package su.obvaza.ads.device.service.utils;

import java.util.concurrent.ThreadLocalRandom;

import lombok.experimental.UtilityClass;

@UtilityClass
public class RandomColorGenerator {

    /**
     * A random tag colour as "#RRGGBB".
     */
    public static String generate() {
        // The bound 0x1000000 gives 0..0xFFFFFF, and %06X zero-pads, e.g. 255 becomes "#0000FF".
        return "#%06X".formatted(ThreadLocalRandom.current().nextInt(0x1000000));
    }
}
