/*
 * Runs the app under Robolectric from a plain-text script, with the test acting as both the game
 * and the device. It starts the main activity, then reads the script one line at a time and
 * dispatches on the first word to a helper that changes device state or sends the app a message.
 * After each line, report() prints what came up. The helpers share some state: the controller of
 * the activity in front, the last screen started for a result, and the last permission request
 * answered. They also keep counts of dialogs, notifications and alarm due times already seen, so
 * each report prints only what is new. device() runs before the activity is built, so the
 * certificate and storage volume exist from the first lifecycle call.
 */
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.gallaria.cisframework.CISActivity;
import com.gallaria.cisframework.CISApiDispatcher;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric starts the app from the manifest (CISApplication, then CISActivity), and
 * this host plays the game's and the device's part, one script line at a time (see README).
 * Run with: mvn -q test -Dtest=UnityHost -Dscript=examples/demo.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityHost.PlacedGeocoder.class)
public class UnityHost {
    /** The device's geocoder: it names the place that the last `place` line gave. */
    @Implements(Geocoder.class)
    public static class PlacedGeocoder {
        /**
         * Static so that place() can set it for whatever instance Robolectric creates. It starts
         * empty, so a lookup before the first place line finds no address.
         */
        static List<Address> place = Collections.emptyList();

        /**
         * Reports a geocoder on every device, so a caller that checks for one before looking up
         * goes ahead.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and maxResults and returns the list from the last place line,
         * which holds at most one address.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return place;
        }
    }

    /**
     * Robolectric builds this application from the manifest, and every system service and shadow
     * below is taken from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller of the activity in front. Every lifecycle step and shadow lookup goes through
     * it, and open() replaces it when a link brings up another activity.
     */
    private ActivityController<? extends Activity> main;
    /**
     * Set by drainScreens for a screen started with a request code, and cleared by back() once
     * answered. Only the latest such screen is kept.
     */
    private ShadowActivity.IntentForResult lastForResult;
    /**
     * Compared by identity. getLastRequestedPermission keeps returning the same request, so
     * without this a second grant or deny would answer it twice.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * The index into ShadowDialog.getShownDialogs up to which dialogs have been printed.
     */
    private int dialogsSeen;
    /**
     * Notifications already printed, found again with contains so that each is printed once.
     */
    private final List<Notification> notificationsSeen = new ArrayList<>();
    /**
     * Each alarm's due time on the elapsed-realtime clock, fixed the first time due() sees that
     * alarm.
     */
    private final java.util.Map<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm, Long> alarmsDue = new java.util.HashMap<>();

    @Test
    public void run() throws Exception {
        device();
        // setup() runs create, start, postCreate, resume and visible, as a launch from the home
        // screen would.
        main = Robolectric.buildActivity(CISActivity.class).setup();
        // Prints what startup brought up before the first script line.
        report();
        // The script path comes from the system property "script", with the demo file as the
        // default.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "examples/demo.txt")))) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without being echoed or reported.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // For "send {"a": 1}", words[0] is "send" and rest is {"a": 1}; rest keeps the spaces
            // inside the JSON because it is cut from the line, not joined from the words.
            String[] words = line.split("\\s+");
            String rest = line.substring(words[0].length()).trim();
            switch (words[0]) {
                // Both words go to one helper, which uses the word to choose a one-way send or a
                // call with a reply.
                case "send": case "call": unityCall(words[0], rest); break;
                case "query": System.out.println("protocols: " + CISApiDispatcher.CISAPIProtocol_QueryProtocols(rest)); break;
                case "open": open(Uri.parse(rest)); break;
                // install PKG [SCHEME]: without a scheme the package is only installed; with one
                // it also gets a viewer for links of that scheme.
                case "install": install(words[1], words.length > 2 ? words[2] : null); break;
                case "grant": grant(words[1]); break;
                case "deny": deny(words[1]); break;
                case "press": press(words[1]); break;
                case "back": back(words); break;
                // The activity goes to the background and comes back through every step in
                // between, as when the user switches apps and returns.
                case "resume": main.pause().stop().restart().resume(); break;
                // Fractions are allowed: "wait 1.5" moves the clocks by 1500 ms.
                case "wait": waitFor(Double.parseDouble(words[1])); break;
                case "place": place(words); break;
                case "rotate": rotate(); break;
                case "push": push(rest); break;
                // An unknown line is printed and still followed by a report.
                default: System.out.println("unknown line: " + line);
            }
            report();
        }
    }

    /** What every device and installed app has: the app's signing certificate, a primary volume. */
    private void device() {
        // Edited in place, so later package lookups for the app's own package see the signing
        // certificate.
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        own.signingInfo = new SigningInfo();
        // One signature built from a fixed four-byte array.
        shadowOf(own.signingInfo).setSignatures(new Signature[]{new Signature(new byte[]{0x30, 0x0c, 0x4a, 0x4e})});
        File primary = Environment.getExternalStorageDirectory();
        // Registers a mounted primary volume on the external storage directory for user 0.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume("primary", primary, primary,
                "Internal storage", true, false, true, false, false, 0, UserHandle.of(0), null, null, Environment.MEDIA_MOUNTED));
    }

    /** Unity calls into Java; an exception comes back to the game, which goes on. */
    private void unityCall(String how, String json) {
        // A runtime exception thrown by the dispatcher is printed, and the script goes on with the
        // next line.
        try {
            if (how.equals("send")) {
                CISApiDispatcher.CISAPIProtocol_Receive(json);
            } else {
                // A call prints its reply; a null reply prints as "null".
                System.out.println("reply: " + CISApiDispatcher.CISAPIProtocol_Receive_Call(json));
            }
        } catch (RuntimeException e) {
            System.out.println("exception: " + e.getClass().getName() + ": " + e.getMessage());
        }
    }

    /** The system opens a link: the activity that handles it starts, then the one it starts. */
    private void open(Uri uri) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, uri);
        // Finds the activity whose intent filter matches the link. The result is null when none
        // does, for example when no app was installed with that scheme.
        ComponentName handler = view.resolveActivity(app.getPackageManager());
        if (handler == null) {
            System.out.println("no app handles " + uri);
            return;
        }
        // Made explicit so the activity built below receives the intent as the system would
        // deliver it.
        view.setComponent(handler);
        Robolectric.buildActivity(Class.forName(handler.getClassName()).asSubclass(Activity.class), view).setup();
        // Collects the screens started since the last look, oldest first, and each is then brought
        // up in turn.
        List<ShadowActivity.IntentForResult> started = drainScreens();
        for (ShadowActivity.IntentForResult next : started) {
            ComponentName target = next.intent.getComponent();
            // When the target is the running main activity's class and the manifest declares it
            // single-task, the existing instance is used rather than a new one being built.
            if (target != null && target.getClassName().equals(main.get().getClass().getName())
                    && app.getPackageManager().getActivityInfo(target, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                // The running single-task activity gets the intent instead of a new one.
                main.pause().newIntent(next.intent).resume();
            } else if (target != null) {
                // Otherwise the current activity goes to the background without being destroyed,
                // and the new one becomes main for every later line. A screen with no component,
                // such as a browser, is only printed.
                main.pause().stop();
                main = Robolectric.buildActivity(Class.forName(target.getClassName()).asSubclass(Activity.class), next.intent).setup();
            }
        }
    }

    /**
     * "install org.browser https" installs the package and adds an org.browser.Viewer activity.
     * Its filter lets resolveActivity match https links.
     */
    private void install(String pkg, String scheme) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (scheme != null) {
            ComponentName viewer = new ComponentName(pkg, pkg + ".Viewer");
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            // The DEFAULT category is needed because an implicit VIEW intent resolved for starting
            // an activity must match it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        }
    }

    /** The user grants the permission; a pending request for it is answered. */
    private void grant(String permission) {
        shadowOf(app).grantPermissions(permission);
        // Once granted, the device stops asking for a rationale.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        answer(permission);
    }

    /** The user denies the permission; a pending request is answered, and the device asks a rationale from then on. */
    private void deny(String permission) {
        shadowOf(app).denyPermissions(permission);
        // After a denial the device asks for a rationale, which decides whether the app shows its
        // rationale dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        answer(permission);
    }

    /** The system's permission screen returns a pending request for the permission, if there is one. */
    private void answer(String permission) {
        // The last request the main activity made, whether answered already or not.
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        // A request for CAMERA and MIC is answered by "grant CAMERA"; a later "grant MIC" leaves
        // it alone because it was already answered.
        if (request != null && request != answered && List.of(request.requestedPermissions).contains(permission)) {
            answered = request;
            // Each requested permission gets its current state, not just the one on this line. For
            // a CAMERA and MIC request after "grant CAMERA", that gives 0 (granted) and -1
            // (denied).
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
            }
            // The system's permission screen returns: the activity ends the request and answers it.
            Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            // The hidden dispatchRequestPermissionsResult is called by reflection. It reads these
            // two extras and hands them, with the request code, to the activity's
            // onRequestPermissionsResult, as the system's return does.
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, main.get(), "dispatchRequestPermissionsResult",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        }
    }

    /**
     * "press positive" clicks the positive button, and any other word clicks the negative one.
     */
    private void press(String which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is considered, and only while it is an alert dialog still
        // showing.
        if (dialog instanceof android.app.AlertDialog && dialog.isShowing()) {
            ((android.app.AlertDialog) dialog).getButton(which.equals("positive")
                    ? android.app.AlertDialog.BUTTON_POSITIVE : android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        } else {
            System.out.println("no dialog on screen");
        }
    }

    /** The screen last started for a result returns: back RESULTCODE [key=value ...]. */
    private void back(String[] words) {
        if (lastForResult == null) {
            System.out.println("no screen waits for a result");
            return;
        }
        Intent data = new Intent();
        for (int i = 2; i < words.length; i++) {
            // Split at the first '=' only: "back -1 name=a=b" returns RESULT_OK with name set to
            // "a=b", and a bare "k" gives k an empty string.
            String[] pair = words[i].split("=", 2);
            data.putExtra(pair[0], pair.length > 1 ? pair[1] : "");
        }
        // The code is the raw integer: -1 is RESULT_OK and 0 is RESULT_CANCELED.
        shadowOf(main.get()).receiveResult(lastForResult.intent, Integer.parseInt(words[1]), data);
        // Cleared so that a second back prints that no screen waits.
        lastForResult = null;
    }

    /** Time passes; alarms that are due fire. */
    private void waitFor(double seconds) throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Due times are fixed before the clock moves, so an RTC alarm's remaining time is measured
        // against the current clocks.
        shadowOf(alarms).getScheduledAlarms().forEach(this::due);
        // Advances the main looper's clock and runs the tasks that fall due within the wait.
        ShadowLooper.idleMainLooper((long) (seconds * 1000), java.util.concurrent.TimeUnit.MILLISECONDS);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm
                : new ArrayList<>(shadowOf(alarms).getScheduledAlarms())) {
            // Only alarms with a PendingIntent are fired here. Each is cancelled first, so it is
            // no longer scheduled and does not fire again on the next wait.
            if (due(alarm) <= SystemClock.elapsedRealtime() && alarm.operation != null) {
                alarms.cancel(alarm.operation);
                alarm.operation.send();
            }
        }
    }

    /**
     * When the alarm falls due on the looper's clock. The app sets RTC alarms by the wall clock,
     * which waiting does not move, so they fall due after the time that was left when first seen.
     */
    private long due(org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm) {
        // With a wall clock of 1,000,000 and elapsed time of 5,000, an RTC alarm at 1,060,000 is
        // due at elapsed time 65,000, so "wait 60" fires it. ELAPSED_REALTIME alarms keep their
        // trigger time as it stands.
        return alarmsDue.computeIfAbsent(alarm, a -> a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP
                ? SystemClock.elapsedRealtime() + a.getTriggerAtMs() - System.currentTimeMillis() : a.getTriggerAtMs());
    }

    /** The device has this last known GPS fix, and the geocoder names the place. */
    private void place(String[] words) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(words[1]));
        fix.setLongitude(Double.parseDouble(words[2]));
        // place LAT LON ACCURACY COUNTRY CITY DISTRICT, where each of the last three must be one
        // word because the line is split on whitespace.
        fix.setAccuracy(Float.parseFloat(words[3]));
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is turned on before the fix is set, so a caller that checks the
        // provider finds it enabled.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
        Address address = new Address(Locale.ROOT);
        address.setCountryCode(words[4]);
        address.setLocality(words[5]);
        address.setSubLocality(words[6]);
        // Replaces the list that every later geocoder lookup returns.
        PlacedGeocoder.place = Collections.singletonList(address);
    }

    /** The device turns: the orientation flips, and the activity gets the new configuration. */
    private void rotate() {
        // The orientation is read from the activity's current configuration, so each rotate flips
        // it from whatever it is now.
        boolean land = main.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        System.out.println("orientation: " + (land ? "portrait" : "landscape"));
        // Changes the device configuration's orientation qualifier.
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
        // Passes the new configuration to the activity. It either gets onConfigurationChanged or
        // is recreated, depending on the configChanges its manifest declares.
        main.configurationChange();
    }

    /** The push server sends this device a message: push TITLE|TEXT. */
    private void push(String titleAndText) {
        UMessage message = new UMessage();
        // "push Sale|Half price" gives the title "Sale" and the text "Half price". With no '|' the
        // text is empty, and the limit of 2 keeps any later '|' in the text.
        String[] parts = titleAndText.split("\\|", 2);
        message.title = parts[0];
        message.text = parts.length > 1 ? parts[1] : "";
        PushAgent.getInstance(app).deliver(message);
    }

    /** Runs the main looper, then prints the screens, dialogs and notifications that came up. */
    private void report() {
        // Runs the posted tasks first, so whatever they show is printed in this report.
        ShadowLooper.idleMainLooper();
        drainScreens();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Starts from where the last report stopped, so each dialog is printed once.
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            Dialog dialog = dialogs.get(dialogsSeen);
            if (dialog instanceof android.app.AlertDialog) {
                ShadowAlertDialog shadow = shadowOf((android.app.AlertDialog) dialog);
                System.out.println("dialog: " + shadow.getTitle() + " | " + shadow.getMessage());
            } else {
                System.out.println("dialog: " + shadowOf(dialog).getTitle());
            }
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is printed with its title and text extras the first time it is seen.
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (!notificationsSeen.contains(n)) {
                notificationsSeen.add(n);
                System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    /** Prints each screen started since the last look, oldest first, and returns them. */
    private List<ShadowActivity.IntentForResult> drainScreens() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        // Adding each one at the front reverses the order in which the shadow hands them back,
        // giving oldest first.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(main.get()).getNextStartedActivityForResult()) != null; ) {
            started.add(0, next);
        }
        for (ShadowActivity.IntentForResult next : started) {
            Intent intent = next.intent;
            System.out.println("screen: action=" + intent.getAction() + " data=" + intent.getData()
                    + " package=" + (intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage())
                    + " type=" + intent.getType() + " request=" + next.requestCode);
            // startActivity records a request code of -1, so only screens started for a result can
            // be answered by back().
            if (next.requestCode >= 0) {
                lastForResult = next;
            }
        }
        return started;
    }
}
