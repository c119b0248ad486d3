package pririvik.software.amazon.codeguruprofilerjavaagent.utils.ext;

/**
 * String helpers with the usual null-safe meaning.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(final String value) {
        // String.isBlank treats any whitespace as blank, so "  " is blank.
        return value == null || value.isBlank();
    }

    public static boolean isNotBlank(final String value) {
        return !isBlank(value);
    }

    /**
     * The part after the last separator; "" when the value is null or empty, has no separator or
     * ends with it.
     */
    public static String substringAfterLast(final String value, final String separator) {
        final int index = value == null ? -1 : value.lastIndexOf(separator);
        // For example, ("a/b/c", "/") gives "c". An empty separator matches at the end and gives
        // "".
        return index == -1 ? "" : value.substring(index + separator.length());
    }
}
