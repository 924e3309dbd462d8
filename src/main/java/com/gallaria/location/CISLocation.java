/*
 * Answers location queries for the dispatcher under the protocol named by
 * CISLocationProtocol.PROTOCOL, replying through the parent class's Ret_ and Send_ helpers.
 * onCreate stores the Application and registers the receiver. InitLocation then fetches the
 * LocationManager and creates the provider list, and RequestLocation needs both. RequestLocation
 * picks the most accurate last known fix among enabled providers, reverse geocodes it, and sends
 * the country code, locality and sub-locality with the coordinates. GetTelephonyCountryCode
 * answers synchronously from the SIM rather than from a location fix.
 */
package com.gallaria.location;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Answers the "com.gallaria.location" protocol through the dispatcher. Every handler reads m_app, so
 * onCreate has to run before any message arrives.
 */
public class CISLocation extends CISLocationProtocol implements ICIScustomSDK {

    /**
     * Set once in onCreate and used as the Context for system services, permission checks and the
     * Geocoder.
     */
    private Application m_app;
    /**
     * Null until InitLocation runs; RequestLocation dereferences it when it refreshes m_providers,
     * so InitLocation must come first.
     */
    private LocationManager m_locationManager;
    private LocationListener m_locationListener;
    /**
     * Refilled on each request with the providers enabled at that moment, so a provider switched
     * off since the last request is not queried.
     */
    private List<String> m_providers;

    /**
     * The reply goes back synchronously through processMessageCall and always reports true,
     * whatever getSystemService returned.
     */
    @Override
    CISApiDispatcher.CISApiMessage Receive_InitLocation() {
        m_locationManager = (LocationManager)m_app.getSystemService(Context.LOCATION_SERVICE);
        m_providers = new ArrayList<String>();
        return Ret_InitLocationRet(true);
    }

    /**
     * Sends its result asynchronously as RequestLocationRet instead of returning it. Every failure
     * path sends empty strings and 0 coordinates, so the receiver must check status before reading
     * the other fields.
     */
    @Override
    void Receive_RequestLocation() {
        // getProviders(true) lists only providers that are currently enabled.
        m_providers.clear();
        m_providers.addAll(m_locationManager.getProviders(true));
        // Without the fine location permission the location calls would throw a SecurityException,
        // so the request is answered with PermissionRequired and no provider is queried.
        int perm = ContextCompat.checkSelfPermission(m_app,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            Log("ACCESS_FINE_LOCATION permission required");
            Send_RequestLocationRet(Defines.LocationQueryStatus.PermissionRequired, "", "", "", 0, 0);
            return;
        }

        Log("start request permission");

        if (m_locationManager == null) {
            Log("m_locationManager == null");
            Send_RequestLocationRet(Defines.LocationQueryStatus.Failed, "", "", "", 0, 0);
            return;
        }

        Location bestLocation = null;
        Location currentLocation = null;
        
        // Pick the most accurate last known location among the enabled providers
        for (String provider : m_providers) {
            currentLocation = m_locationManager.getLastKnownLocation(provider);
            
            if (currentLocation == null)
                continue;
            
            // A smaller accuracy is a smaller radius in meters, so it wins. With strict less-than,
            // the earlier provider keeps a tie. A fix without accuracy reports 0.0, so it wins only
            // over another fix without one.
            if (bestLocation == null || currentLocation.hasAccuracy() && (!bestLocation.hasAccuracy()
                    || currentLocation.getAccuracy() < bestLocation.getAccuracy())) {
                bestLocation = currentLocation;
            }
        }
        
        // Reached when no enabled provider has a cached fix; no fresh fix is requested, so the
        // answer is Failed.
        if (bestLocation == null) {
            Log("Can not get best location");
            Send_RequestLocationRet(Defines.LocationQueryStatus.Failed, "", "", "", 0, 0);
            return;
        }

        // Null here means the geocoder found no address or threw. The coordinates are then dropped
        // too, and Failed is sent.
        HashMap<String, String> info = ParseLocationInfo(bestLocation);
        if (info == null) {
            Send_RequestLocationRet(Defines.LocationQueryStatus.Failed, "", "", "", 0, 0);
            return;
        }
        // Any of these may be null when the address lacks that field; Send_RequestLocationRet then
        // leaves the key out instead of sending an empty string.
        String isoCountry = info.get("CountryCode");
        String locality = info.get("Locality");
        String subLocality = info.get("SubLocality");

        Send_RequestLocationRet(Defines.LocationQueryStatus.Success,
                isoCountry,
                locality,
                subLocality,
                bestLocation.getLongitude(),
                bestLocation.getLatitude());
    }

    /**
     * Reverse geocodes to one result in the device's default locale and copies five fields into a
     * map keyed by field name. Returns null on an empty result or on any exception, such as an I/O
     * failure of the lookup, which runs synchronously on the calling thread.
     */
    private HashMap<String, String> ParseLocationInfo(Location bestLocation) {
        Geocoder geocoder = new Geocoder(m_app, Locale.getDefault());
        HashMap<String, String> info = new HashMap<String, String>();

        try {
            List<Address> addresses = geocoder.getFromLocation(
                    bestLocation.getLatitude(),
                    bestLocation.getLongitude(),
                    1);
            if (addresses == null || addresses.size() == 0)
                return null;

            Address address = addresses.get(0);
            String countryName = address.getCountryName();
            String countryCode = address.getCountryCode();
            String locality = address.getLocality();
            String subLocality = address.getSubLocality();

            info.put("CountryName", countryName);
            info.put("CountryCode", countryCode);
            info.put("Locality", locality);
            info.put("SubLocality", subLocality);
            // An index of -1 means the address has no lines, so an empty string is stored instead
            // of calling getAddressLine(0).
            if (address.getMaxAddressLineIndex() == -1)
                info.put("AddressLine", "");
            else
                info.put("AddressLine", address.getAddressLine(0)); // If any additional address line present than only, check with max available address lines by getMaxAddressLineIndex()
            return info;
        } catch (Exception ex) {
            Log("parse location info failed: " + ex.getMessage());
            return null;
        }
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetTelephonyCountryCode() {
        ContextCompat.checkSelfPermission(m_app,
                Manifest.permission.ACCESS_FINE_LOCATION);
        
        TelephonyManager manager = (TelephonyManager) m_app.getSystemService(Context.TELEPHONY_SERVICE);
        // Reads the SIM country, not the location fix. A null or empty code (no SIM) maps to Failed;
        // a null one leaves isoCountry out of the reply.
        String isoCountry = manager.getSimCountryIso();
        
        return Ret_GetTelephonyCountryCodeRet(
                isoCountry != null && !isoCountry.isEmpty() ? Defines.LocationQueryStatus.Success : Defines.LocationQueryStatus.Failed,
                isoCountry);
    }

    /*************************************************************************************/
    /****************************** CISSDK PUBLIC INTERFACES *****************************/
    /*************************************************************************************/

    @Override
    public void onCreate(Application app) {
        // m_app is assigned before RegistReceiver, so it is already set by the time any handler
        // registered here can run.
        m_app = app;
        CISApiDispatcher.RegistReceiver(PROTOCOL, this);
    }

    /**
     * The activity callbacks are empty; this receiver depends only on the Application.
     */
    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

}
