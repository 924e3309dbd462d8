// Stand-in for Mob's SMSSDK (SMS verification codes). The SMS server is not rebuilt: a small table
// of zones with their phone-number rules answers here, and no code is sent.
package cn.smssdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SMSSDK {
    public static final int RESULT_COMPLETE = 0;
    public static final int RESULT_ERROR = 1;
    public static final int EVENT_GET_SUPPORTED_COUNTRIES = 1;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;

    /** Zone (country calling code) to the rule its mobile numbers follow. */
    private static final Map<String, String> ZONES = new LinkedHashMap<>();
    static {
        ZONES.put("86", "^1[3-9]\\d{9}$");
        ZONES.put("852", "^[5-9]\\d{7}$");
        ZONES.put("1", "^[2-9]\\d{9}$");
        ZONES.put("44", "^7\\d{9}$");
    }

    private static final List<EventHandler> handlers = new ArrayList<>();

    public static void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static void unregisterEventHandler(EventHandler handler) {
        handlers.remove(handler);
    }

    /** Answers the zone table, as a list of {"zone", "rule"} maps, to every registered handler. */
    public static void getSupportedCountries() {
        ArrayList<HashMap<String, Object>> zones = new ArrayList<>();
        for (Map.Entry<String, String> e : ZONES.entrySet()) {
            HashMap<String, Object> zone = new HashMap<>();
            zone.put("zone", e.getKey());
            zone.put("rule", e.getValue());
            zones.add(zone);
        }
        answer(EVENT_GET_SUPPORTED_COUNTRIES, RESULT_COMPLETE, zones);
    }

    /**
     * Checks the number against its zone's rule. An unknown zone (status 404) or a number that
     * breaks the rule (status 400) answers an error whose message is JSON with the status.
     */
    public static void getVerificationCode(String zone, String phone) {
        String rule = ZONES.get(zone);
        if (rule == null) {
            answer(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR,
                    new Throwable("{\"status\":404,\"detail\":\"zone " + zone + " is not supported\"}"));
        } else if (!phone.matches(rule)) {
            answer(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR,
                    new Throwable("{\"status\":400,\"detail\":\"phone number does not match zone " + zone + "\"}"));
        } else {
            answer(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
        }
    }

    private static void answer(int event, int result, Object data) {
        for (EventHandler handler : new ArrayList<>(handlers)) {
            handler.afterEvent(event, result, data);
        }
    }
}
