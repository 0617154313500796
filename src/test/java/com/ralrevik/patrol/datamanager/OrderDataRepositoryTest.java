/*
 * Calls OrderDataRepository's two image fetches for order "o1" against queued MockWebServer
 * answers and returns the listener's first delivery. Entry images come back reversed without blank
 * URLs, evidence images reversed with blanks kept; a non-200 code gives an empty list and a failed
 * connection gives null.
 */
package com.ralrevik.patrol.datamanager;

import static com.ralrevik.TestSupport.json;
import static com.ralrevik.TestSupport.server;
import static com.ralrevik.TestSupport.take;
import static com.ralrevik.TestSupport.until;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import okhttp3.mockwebserver.MockWebServer;

/** An order's entry and evidence image URLs. */
@RunWith(RobolectricTestRunner.class)
public class OrderDataRepositoryTest {
    private static final String IMAGES = "{\"code\":\"200\",\"data\":[\"a\",\"\",\"b\"]}";

    /**
     * Adding even a null result makes the list non-empty, so the wait also ends when the fetch
     * delivers null.
     */
    private List<String> fetch(BiConsumer<String, OrderDataRepository.OnDataChangedListener> call) throws Exception {
        List<List<String>> result = new ArrayList<>();
        call.accept("o1", result::add);
        until(() -> !result.isEmpty());
        return result.get(0);
    }

    @Test
    public void entryImagesReversedWithoutBlanksEmptyOnRefusalNullOnError() throws Exception {
        MockWebServer server = server();
        server.enqueue(json(IMAGES));
        // The data is present but the code is 500, so the expected result is an empty list rather
        // than ["a"].
        server.enqueue(json("{\"code\":\"500\",\"data\":[\"a\"]}"));
        assertEquals(asList("b", "a"), fetch(OrderDataRepository::getEnterImages));
        String body = take(server).getBody().readUtf8();
        assertTrue(body, body.contains("orderId=o1") && body.contains("type=1"));
        assertEquals(asList(), fetch(OrderDataRepository::getEnterImages));
        // With the server shut down the third request cannot connect, and the listener gets null.
        server.shutdown();
        assertNull(fetch(OrderDataRepository::getEnterImages));
    }

    @Test
    public void evidenceImagesKeepBlanks() throws Exception {
        MockWebServer server = server();
        server.enqueue(json(IMAGES));
        assertEquals(asList("b", "", "a"), fetch(OrderDataRepository::getEvidenceImages));
        // type=2 marks the evidence request where the entry request sends type=1.
        assertTrue(take(server).getBody().readUtf8().contains("type=2"));
    }
}
