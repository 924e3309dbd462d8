// Stand-in for the Facebook SDK's AppEventsLogger: app events are kept in events and printed
// ("facebook event: ...") instead of being sent.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    /** A logged event: its name and parameters. */
    public static class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    /** Every event logged so far, oldest first. */
    public static final List<Event> events = new ArrayList<>();

    public static void activateApp(Application application) {
        log("activateApp", new Bundle());
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        log(eventName, parameters);
    }

    private static void log(String eventName, Bundle parameters) {
        events.add(new Event(eventName, parameters));
        System.out.println("facebook event: " + eventName + " " + parameters);
    }
}
