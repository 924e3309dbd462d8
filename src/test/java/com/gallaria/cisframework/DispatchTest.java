/*
 * Tests the dispatcher's routing rules, both with recorders registered directly and with the
 * built-in test protocol. A send reaches every receiver of its protocol, and a call returns the
 * first non-null reply in registration order. A category lists the protocols registered with it.
 * Unknown protocols, methods or categories, and malformed JSON, give null or an empty list.
 */
package com.gallaria.cisframework;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DispatchTest extends AppTestBase {

    /** A receiver that records what it is sent and answers calls with a fixed method name. */
    private static class Recorder implements CISApiDispatcher.CISApiProtocol {
        /**
         * Each send is kept as "method:v", for example "m:a".
         */
        final List<String> got = new ArrayList<>();
        final String answer;

        Recorder(String answer) {
            this.answer = answer;
        }

        public void processMessage(String method, CISApiDispatcher.CISApiMessage msg) {
            got.add(method + ":" + msg.getPropertyString("v"));
        }

        public CISApiDispatcher.CISApiMessage processMessageCall(String method, CISApiDispatcher.CISApiMessage msg) {
            // A null answer lets the call move on to the next receiver.
            return answer == null ? null : CISApiDispatcher.CISApiMessage.create("p", answer);
        }
    }

    @Test
    public void sendReachesEveryReceiverAndCallTakesFirstReply() {
        Recorder silent = new Recorder(null), first = new Recorder("first"), second = new Recorder("second");
        // Registration order matters: silent comes first and returns null, so first gives the
        // reply. second is also registered under q with the same category.
        CISApiDispatcher.RegistReceiver("p", silent, Arrays.asList("cat"));
        CISApiDispatcher.RegistReceiver("p", first);
        CISApiDispatcher.RegistReceiver("p", second);
        CISApiDispatcher.RegistReceiver("q", second, Arrays.asList("cat"));

        send(msg("p", "m", 1, "v", "a"));
        assertEquals(List.of("m:a"), silent.got);
        assertEquals(List.of("m:a"), second.got);
        // The reply's method header carries the answering recorder's name.
        assertEquals("first", call(msg("p", "m", 2)).get("@MET").getAsString());
        // Both protocols registered with "cat" are listed, in the order registered.
        assertEquals("[\"p\",\"q\"]", CISApiDispatcher.CISAPIProtocol_QueryProtocols("cat"));
    }

    @Test
    public void unknownProtocolMethodOrCategoryGivesNothing() {
        start();
        assertNull(call(msg("no.such.protocol", "NativeIsSupport", 1)));
        assertNull(call(msg(CISNative.PROTOCOL, "NoSuchMethod", 2)));
        // Malformed JSON gives null rather than an exception.
        assertNull(CISApiDispatcher.CISAPIProtocol_Receive_Call("{not json"));
        assertEquals("[]", CISApiDispatcher.CISAPIProtocol_QueryProtocols("no-such-category"));
    }

    @Test
    public void testProtocolAnswersBothWays() {
        start();
        send(msg("cis.test", "anything", 42));
        JsonObject reply = lastUnity("messagenative");
        // The reply carries the request's id, 42, back to Unity.
        assertEquals(42, reply.get("@MID").getAsLong());
        assertEquals("android java", reply.get("str").getAsString());
        assertEquals("callresp", call(msg("cis.test", "call", 43)).get("@MET").getAsString());
        assertNull(call(msg("cis.test", "other", 44)));
    }
}
