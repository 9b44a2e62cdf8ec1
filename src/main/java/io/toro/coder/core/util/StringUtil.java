package io.toro.coder.core.util;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * The constant's name as words: TIME_DATE_FUNCTION gives "Time Date Function".
     */
    public static String prettifyEnum(Enum<?> value) {
        return Arrays.stream(value.name().split("_"))
                     .map(word -> StringUtils.capitalize(word.toLowerCase(Locale.ROOT)))
                     .collect(Collectors.joining(" "));
    }

    /**
     * Below a second the time is shown in milliseconds ("250 ms"), from a second on in seconds with
     * two decimals ("1.50 s").
     */
    public static String formatMillis(long millis) {
        return millis < 1000 ? millis + " ms" : String.format(Locale.ROOT, "%.2f s", millis / 1000.0);
    }
}
