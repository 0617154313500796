/*
 * Parses ArrearsRecordObject from hand-built server JSON and checks the fare as text and float,
 * the score, the double-fare flag, the image URL lists and the formatted start and parking times.
 */
package com.ralrevik.patrol.datamodel;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** An arrears record read from the server's JSON, with its formatted times. */
@RunWith(RobolectricTestRunner.class)
public class ArrearsRecordObjectTest {

    private static ArrearsRecordObject parse(JSONObject json) {
        ArrearsRecordObject record = new ArrearsRecordObject();
        record.getFromJSON(json);
        return record;
    }

    @Test
    public void parsesFareScoreImagesAndTimes() throws Exception {
        ArrearsRecordObject record = parse(new JSONObject().put("receivables", "12.50").put("pre", 85)
                .put("isdoublecharge", 1).put("inurl", "a,,b,").put("outurl", "c")
                .put("starttime", "1700000000000").put("parkinglongtime", 90061));
        assertEquals("12.50", record.shouldMoney);
        assertEquals(12.5f, record.fTotalShouldMoney, 0f);
        assertEquals(85, record.score);
        assertTrue(record.isDoubleFare);
        // "a,,b," splits with its empty parts dropped.
        assertEquals(asList("a", "b"), record.enterImageURLs);
        assertEquals(asList("c"), record.outImageURLs);
        // The millisecond start time is formatted in the default time zone, the same way the
        // expected text is built.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L)), record.getStartTime());
        // 90061 seconds is 90000 s (25 h) plus 61 s (1 min 1 s), so hours run past 24 rather than
        // wrapping.
        assertEquals("25:01:01", record.getSumTime());
    }

    @Test
    public void zeroOrMissingScoreCountsAsFull() throws Exception {
        // Both a score of 0 and a missing "pre" are read as 100.
        assertEquals(100, parse(new JSONObject().put("pre", 0)).score);
        assertEquals(100, parse(new JSONObject()).score);
    }
}
