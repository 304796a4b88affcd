/*
 * Checks timeAgoSinceDate at the edges of its ranges, such as 59 seconds giving "Just now" and 60
 * seconds giving "1 minute ago".
 */
package ch.dortero.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Date;

public class ConfigsTest {

    static String ago(long seconds) {
        return Configs.timeAgoSinceDate(new Date(new Date().getTime() - seconds * 1000));
    }

    @Test
    public void timeAgoSinceDateRanges() {
        assertEquals("Just now", ago(59));
        assertEquals("1 minute ago", ago(60));
        assertEquals("59 minutes ago", ago(3599));
        assertEquals("2 hours ago", ago(7200));
        assertEquals("6 days ago", ago(6 * 86400));
        assertEquals("1 week ago", ago(7 * 86400));
        // A month counts 2592000 seconds, so 330 days give 330 * 86400 / 2592000 = 11.
        assertEquals("11 months ago", ago(330L * 86400));
        assertEquals("3 years ago", ago(3L * 31536000));
    }
}
