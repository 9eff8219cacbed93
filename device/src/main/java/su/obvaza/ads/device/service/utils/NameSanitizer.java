/*
 * Replaces each run of control characters, square brackets, '=', ';' or '#' in a name with one
 * underscore, then trims outer whitespace.
 */
package su.obvaza.ads.device.service.utils;

import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

@UtilityClass
public class NameSanitizer {
    /**
     * The trailing plus turns a whole run into one match, so "a;;b" becomes "a_b".
     */
    private static final Pattern UNSAFE_NAME_CHARACTERS = Pattern.compile("[\\p{Cntrl}\\[\\]=;#]+");
    private static final String UNSAFE_CHARACTER_REPLACEMENT = "_";

    public static String makeNameSafe(String fileName) {
        return UNSAFE_NAME_CHARACTERS.matcher(fileName)
                .replaceAll(UNSAFE_CHARACTER_REPLACEMENT)
                .trim();
    }
}
