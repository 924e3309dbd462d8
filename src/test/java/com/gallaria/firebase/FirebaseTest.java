/*
 * Checks that Firebase analytics events and a session user id reach the analytics instance and the
 * crash reporter once an activity exists, and are dropped before one does. The results live in
 * statics read back through kept(), and the reset method clears them before and after each test.
 */
package com.gallaria.firebase;

import com.crashlytics.android.Crashlytics;
import com.gallaria.cisframework.AppTestBase;
import com.gallaria.cisframework.CISApiDispatcher;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FirebaseTest extends AppTestBase {
    /**
     * A raw message with a null data value; the first test shows that the null entry is left out
     * and the number 3 is kept as the string 3.0.
     */
    private static final String EVENT = "{\"@PRTO\":\"com.gallaria.firebase\",\"@MET\":\"LogEvent\",\"@MID\":1,"
            + "\"name\":\"level_up\",\"data\":{\"level\":3,\"mode\":\"hard\",\"skip\":null}}";

    private static FirebaseAnalytics analytics() {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Also before: a test class that does not reset them (the host) may have run first. */
    @Before
    @After
    public void resetStandIns() throws Exception {
        resetStatic(Crashlytics.class, "userIdentifier");
        resetStatic(FirebaseAnalytics.class, "instances");
    }

    @Test
    public void eventsAndSessionReachAnalyticsAndCrashReporter() throws Exception {
        start();
        // The dispatcher lists this module among the protocols answering the analytics query.
        assertTrue(CISApiDispatcher.CISAPIProtocol_QueryProtocols("analytics").contains("\"com.gallaria.firebase\""));
        send(EVENT);
        send(msg(CISFirebase.PROTOCOL, "LogEvent", 3, "name", "plain"));
        send(msg(CISFirebase.PROTOCOL, "StartSession", 2, "userId", "p7"));
        // Events keep their order, and an event sent without data logs an empty map.
        assertEquals(List.of(Map.entry("level_up", Map.of("level", "3.0", "mode", "hard")), Map.entry("plain", Map.of())),
                kept(analytics(), "events"));
        assertEquals("p7", kept(analytics(), "userId"));
        assertEquals("p7", kept(Crashlytics.class, "userIdentifier"));
    }

    @Test
    public void beforeAnyActivityEventsAndSessionAreDropped() throws Exception {
        // No start() here, so no activity exists when these messages arrive.
        send(EVENT);
        send(msg(CISFirebase.PROTOCOL, "StartSession", 2, "userId", "p7"));
        assertEquals(List.of(), kept(analytics(), "events"));
        assertNull(kept(analytics(), "userId"));
        assertNull(kept(Crashlytics.class, "userIdentifier"));
    }
}
