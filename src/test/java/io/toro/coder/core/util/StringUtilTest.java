package io.toro.coder.core.util;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void prettifyEnumMakesCapitalizedWords() {
        assertEquals("Time Units", StringUtil.prettifyEnum(Unit.TIME_UNITS));
        assertEquals("Seconds", StringUtil.prettifyEnum(TimeUnit.SECONDS));
    }

    @Test
    public void formatMillisSwitchesToSecondsFromOneSecond() {
        assertEquals("999 ms", StringUtil.formatMillis(999));
        assertEquals("1.50 s", StringUtil.formatMillis(1500));
    }

    private enum Unit {
        TIME_UNITS
    }
}
