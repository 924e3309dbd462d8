/*
 * Tests the location bridge on CISLocation.PROTOCOL. RequestLocation replies through
 * RequestLocationRet with a status. The status is 2 without the fine location permission, and 1
 * when there is no location or the geocoder finds no address. It is 0 with the address fields and
 * the coordinates of the location with the smaller accuracy value. Geocoder is shadowed by
 * PlacedGeocoder, so every lookup returns the shared static places list, which forgetPlaces
 * empties after each test. GetTelephonyCountryCode answers the SIM country directly.
 */
package com.gallaria.location;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.gallaria.cisframework.AppTestBase;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = LocationTest.PlacedGeocoder.class)
public class LocationTest extends AppTestBase {
    /** Every geocoder names the places in this list (Robolectric's answers per instance). */
    @Implements(Geocoder.class)
    public static class PlacedGeocoder {
        /**
         * Static and mutable: tests add to it and the same list object is handed out, so it must
         * be cleared between tests.
         */
        static final List<Address> places = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Coordinates and maxResults are ignored; an empty list means no address.
            return places;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void forgetPlaces() {
        PlacedGeocoder.places.clear();
    }

    private void fix(String provider, double lat, double lon, float accuracy) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Each call enables its provider and sets that provider's latest location, so calls for
        // two providers leave two readings to compare.
        shadowOf(locations).setProviderEnabled(provider, true);
        shadowOf(locations).simulateLocation(fix);
    }

    private JsonObject request() {
        send(msg(CISLocation.PROTOCOL, "RequestLocation", 2));
        return lastUnity("RequestLocationRet");
    }

    @Test
    public void requestLocationNamesThePlaceOfTheMostAccurateFix() {
        start();
        // InitLocation succeeds synchronously even before any permission is granted.
        assertTrue(call(msg(CISLocation.PROTOCOL, "InitLocation", 1)).get("success").getAsBoolean());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fix(LocationManager.GPS_PROVIDER, 31.23, 121.47, 50);
        // Network's accuracy 10 is smaller than GPS's 50, so the reply must carry 31.19, 121.44
        // rather than 31.23, 121.47.
        fix(LocationManager.NETWORK_PROVIDER, 31.19, 121.44, 10);
        Address address = new Address(Locale.ROOT);
        address.setCountryCode("CN");
        address.setLocality("Shanghai");
        address.setSubLocality("Xuhui");
        PlacedGeocoder.places.add(address);

        JsonObject ret = request();
        assertEquals(0, ret.get("status").getAsInt());
        // The three address fields are joined so one assertion checks CN, Shanghai and Xuhui.
        assertEquals("CN Shanghai Xuhui", ret.get("isoCountry").getAsString() + " "
                + ret.get("locality").getAsString() + " " + ret.get("subLocality").getAsString());
        assertEquals(121.44, ret.get("longitude").getAsDouble(), 1e-9);
        assertEquals(31.19, ret.get("latitude").getAsDouble(), 1e-9);
    }

    @Test
    public void requestLocationNeedsPermissionAFixAndAnAddress() {
        start();
        call(msg(CISLocation.PROTOCOL, "InitLocation", 1));
        // No permission yet gives status 2.
        assertEquals(2, request().get("status").getAsInt());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission but no location gives status 1.
        assertEquals(1, request().get("status").getAsInt());
        fix(LocationManager.GPS_PROVIDER, 31.23, 121.47, 50);
        JsonObject noAddress = request();
        assertEquals(1, noAddress.get("status").getAsInt());
        // A location without an address keeps status 1 and reports latitude 0, not the simulated
        // 31.23.
        assertEquals(0, noAddress.get("latitude").getAsDouble(), 0);
    }

    @Test
    public void telephonyCountryCodeIsTheSimCountry() {
        start();
        // The reply copies the SIM ISO code as set, in lower case.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("cn");
        JsonObject ret = call(msg(CISLocation.PROTOCOL, "GetTelephonyCountryCode", 1));
        assertEquals(0, ret.get("status").getAsInt());
        assertEquals("cn", ret.get("isoCountry").getAsString());
    }
}
