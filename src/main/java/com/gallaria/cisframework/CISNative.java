/*
 * Android-side handler for requests from the cross-platform layer. Each Receive_ method either
 * returns a reply message built by the matching Ret_ call, or acts and reports later through a
 * Send_ call. onCreate must run before any method that reads m_app, and onActivityCreated before
 * any that reads m_activity. Permission results arrive in onRequestPermissionsResult and are
 * routed by request code. The settings-page route instead parks its permission and code in fields
 * and reports them from onActivityResumed. URL records are read from static fields of
 * CISEntryActivity.
 */
package com.gallaria.cisframework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CISNative extends CISNativeAndroidProtocol implements ICIScustomSDK, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Log tag shared by every Log call in this class.
     */
    private static String TAG = "CISNative";
    private PackageManager m_packageManager;
    /**
     * In-memory key/value store behind SharedPrefGet/SharedPrefSet; nothing here persists it, and
     * a missing key yields null, which is passed on to the reply.
     */
    private HashMap<String, String> m_sharePrefMap = new HashMap();
    /**
     * Request codes started from the rationale dialog, so their results go to
     * Send_OnRequestPermissionRational instead of Send_OnRequestPermission.
     */
    ArrayList<Integer> m_permissionRationalCodes = new ArrayList();
    private Application m_app;
    private Activity m_activity;
    /**
     * Set when the settings page is opened and cleared on the next resume, so the result is
     * reported once per launch.
     */
    private boolean isSettingLaunched = false;
    /**
     * Permission and request code waiting to be rechecked when the user comes back from the
     * settings page.
     */
    private String permissionOnCheck;
    private int codeOnRet;

    /**
     * Scans the interfaces in enumeration order and stops at the first match; a SocketException is
     * printed and treated as no VPN.
     */
    public boolean GetVPNConnected() {
        String iface = "";

        try {
            Iterator<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();

            while (interfaces.hasNext()) {
                NetworkInterface intf = interfaces.next();
                // A down interface leaves iface unchanged, so the check below repeats on the last
                // up interface's name, or on "" if none was up yet.
                if (intf.isUp()) {
                    iface = intf.getName();
                }

                // Substring match on names such as "tun0" or "ppp0".
                if (iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp")) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Cached on first use; needs m_activity, so onActivityCreated must have run first.
     */
    private PackageManager getPackageManager() {
        if (this.m_packageManager == null) {
            this.m_packageManager = this.m_activity.getPackageManager();
        }

        return this.m_packageManager;
    }

    /**
     * Only existence matters; the returned PackageInfo is discarded and NameNotFoundException
     * becomes false.
     */
    public boolean IsPackageInstalled(String packageName) {
        try {
            this.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Logs each signing certificate as hex characters and returns nothing; a missing own package
     * is silently ignored.
     */
    public void GetAppSignature() {
        try {
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.m_activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = packageInfo.signingInfo;
                // On API 28+, several signers are read from the APK contents; a single signer is
                // read from its certificate history, which includes rotated certificates.
                if (signingInfo.hasMultipleSigners()) {
                    signatures = signingInfo.getApkContentsSigners();
                } else {
                    signatures = signingInfo.getSigningCertificateHistory();
                }
            } else {
                PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.m_activity.getPackageName(), PackageManager.GET_SIGNATURES);
                signatures = packageInfo.signatures;
            }

            for (Signature signature : signatures) {
                Log.d(TAG, "GetAppSignature: " + new String(signature.toChars()));
            }
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
        }
    }


    public int GetAppTargetSDKVersion() {
        return this.m_app.getApplicationInfo().targetSdkVersion;
    }

    public String GetOSVersionRelease() {
        return Build.VERSION.RELEASE;
    }

    public int GetOSVersionSDK() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Null or empty input returns false without building an intent; otherwise true when some
     * installed activity can handle ACTION_VIEW for the URI.
     */
    public boolean CanOpenURL(String URL) {
        if (URL != null && !URL.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(URL));
            return intent.resolveActivity(this.m_app.getApplicationContext().getPackageManager()) != null;
        } else {
            return false;
        }
    }

    CISApiDispatcher.CISApiMessage Receive_SharedPrefGet(String key) {
        return this.Ret_SharedPrefGetRet(this.m_sharePrefMap.get(key));
    }

    void Receive_SharedPrefSet(String key, String value) {
        this.m_sharePrefMap.put(key, value);
    }

    void Receive_OpenURL(String URL, HashMap<String, String> queryDict) {
        Log.d(TAG, "Receive_OpenURL: " + queryDict);
        // The check runs on the base URL, before any query is appended.
        if (this.CanOpenURL(URL)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (queryDict != null && queryDict.size() > 0) {
                ArrayList<String> query = new ArrayList();
                Iterator<Map.Entry<String, String>> entries = queryDict.entrySet().iterator();

                while (entries.hasNext()) {
                    Map.Entry<String, String> entry = entries.next();
                    // Each key and value is percent-encoded separately; pair order follows HashMap
                    // iteration, not the caller's order.
                    String pair = String.format("%s=%s", Uri.encode(entry.getKey()), Uri.encode(entry.getValue()));
                    query.add(pair);
                }

                URL = URL + (URL.contains("?") ? "&" : "?") + TextUtils.join("&", query);
            }

            intent.setData(Uri.parse(URL));
            this.m_activity.startActivity(intent);
        }

    }

    void Receive_RequestPermission(String[] permissions, int requestCode) {
        // This code is never added to m_permissionRationalCodes, so its result reaches
        // Send_OnRequestPermission with the full arrays.
        ActivityCompat.requestPermissions(this.m_activity, permissions, requestCode);
    }

    /**
     * Does nothing if the permission is already granted. When no
     * rationale should be shown, the user is sent to the settings page instead of the system
     * prompt.
     */
    void Receive_RequestPermissionRational(final String permission, String title, String need, String alertMsg, String settings, String setting, String cancel, final int code) {
        if (ContextCompat.checkSelfPermission(this.m_app, permission) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.m_activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            if (title != null && !title.equals("")) {
                builder.setTitle(title);
            }

            // False after the user has chosen not to be asked again, which is when the settings
            // route is taken.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this.m_activity, permission)) {
                builder.setMessage(need).setPositiveButton(settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Recorded before the request so onRequestPermissionsResult recognises the
                        // code; the Cancel buttons report Cancel without any system request.
                        CISNative.this.m_permissionRationalCodes.add(code);
                        ActivityCompat.requestPermissions(CISNative.this.m_activity, new String[]{permission}, code);
                    }
                }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CISNative.this.Send_OnRequestPermissionRational(code, permission, Defines.AndroidPermissionStatus.Cancel.getValue());
                    }
                }).create().show();
            } else {
                builder.setMessage(alertMsg).setPositiveButton(setting, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored before the settings page opens, because the result is only
                        // checked in onActivityResumed.
                        CISNative.this.permissionOnCheck = permission;
                        CISNative.this.codeOnRet = code;
                        CISNative.this.LaunchPermissionSettingPage();
                    }
                }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CISNative.this.Send_OnRequestPermissionRational(code, permission, Defines.AndroidPermissionStatus.Cancel.getValue());
                    }
                }).create().show();
            }

        }
    }

    /**
     * Replies with the raw status: PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
     */
    CISApiDispatcher.CISApiMessage Receive_CheckPermission(String permission) {
        int status = ContextCompat.checkSelfPermission(this.m_app, permission);
        return this.Ret_CheckPermissionRet(status);
    }

    public void LaunchPermissionSettingPage() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // GINGERBREAD is 9 and FROYO is 8, so one of the two branches always sets the action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", this.m_app.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.setting.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", this.m_app.getPackageName());
        }

        this.m_activity.startActivity(intent);
        // Set only after startActivity returns, so the next resume is taken as the return from
        // settings.
        this.isSettingLaunched = true;
        this.Send_UnitTestEmitAction("LaunchPermissionConfigPage", Defines.CISNativeUnitTestStatus.Success);
    }

    /**
     * Rationale requests always carry a single permission, so only index 0 is reported for them. An
     * interrupted request returns empty arrays and is reported as Cancel.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (this.m_permissionRationalCodes.contains(requestCode)) {
            // Boxing the code makes this remove the value, not the element at that index.
            this.m_permissionRationalCodes.remove(Integer.valueOf(requestCode));
            this.Send_OnRequestPermissionRational(requestCode, permissions.length > 0 ? permissions[0] : null,
                    grantResults.length > 0 ? grantResults[0] : Defines.AndroidPermissionStatus.Cancel.getValue());
        } else {
            // Plain requests forward all permissions and results unchanged.
            this.Send_OnRequestPermission(requestCode, permissions, grantResults);
        }

    }

    public void onCreate(Application app) {
        // Needed by permission checks, URL checks, storage lookups and the target SDK query.
        this.m_app = app;
    }

    public void onActivityCreated(Activity activity) {
        this.m_activity = activity;
        // A URL received by CISEntryActivity is re-sent on each activity creation, as it is not
        // cleared here.
        if (CISEntryActivity.lastURL != null) {
            this.Send_OnURLQuery(CISEntryActivity.lastURL);
        }

    }

    public void onActivityDestroyed(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
        // Triggered only by LaunchPermissionSettingPage.
        if (this.isSettingLaunched) {
            // Report the result of the settings page only once per launch
            this.isSettingLaunched = false;
            // Any status other than granted is reported as Denied.
            if (ContextCompat.checkSelfPermission(this.m_app, this.permissionOnCheck) == PackageManager.PERMISSION_GRANTED) {
                this.Send_OnRequestPermissionRational(this.codeOnRet, this.permissionOnCheck, Defines.AndroidPermissionStatus.Granted.getValue());
            } else {
                this.Send_OnRequestPermissionRational(this.codeOnRet, this.permissionOnCheck, Defines.AndroidPermissionStatus.Denied.getValue());
            }
        }

    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onNewIntent(Intent intent) {
        // Same re-send as in onActivityCreated, so a URL delivered by a new intent reaches the
        // other side.
        if (CISEntryActivity.lastURL != null) {
            this.Send_OnURLQuery(CISEntryActivity.lastURL);
        }

    }

    CISApiDispatcher.CISApiMessage Receive_NativeIsSupport() {
        // Always true.
        return this.Ret_NativeIsSupportRet(true);
    }

    CISApiDispatcher.CISApiMessage Receive_GetAppTargetSDKVersion() {
        return this.Ret_GetAppTargetSDKVersionRet(this.GetAppTargetSDKVersion());
    }

    CISApiDispatcher.CISApiMessage Receive_GetOSVersionRelease() {
        return this.Ret_GetOSVersionReleaseRet(this.GetOSVersionRelease());
    }

    CISApiDispatcher.CISApiMessage Receive_GetOSVersionSDK() {
        return this.Ret_GetOSVersionSDKRet(this.GetOSVersionSDK());
    }

    CISApiDispatcher.CISApiMessage Receive_GetURLQueryRecords() {
        this.Log("[CISURLQuery]Pull up Receive_GetURLQueryRecords: ");
        // Each stored record is logged before the list is returned.
        Iterator<String> urls = CISEntryActivity.urls.iterator();

        while (urls.hasNext()) {
            String url = urls.next();
            this.Log("[CISURLQuery] " + url);
        }

        Object[] objects = CISEntryActivity.urls.toArray();
        // toArray gives Object[], which cannot be cast to String[], so the entries are copied into
        // a String[]; no records yields an empty array.
        return this.Ret_GetURLQueryRecordsRet(PROTOCOL, Arrays.copyOf(objects, objects.length, String[].class));
    }

    CISApiDispatcher.CISApiMessage Receive_GetExternalStorageDirectory() {
        try {
            File file = Environment.getExternalStorageDirectory();
            // A null directory or any exception falls through to an empty-string reply.
            if (file != null) {
                return this.Ret_GetExternalStorageDirectoryRet(file.getPath());
            }
        } catch (Exception e) {
            Log.e(TAG, "Receive_GetExternalStorageDirectory: ", e);
        }

        return this.Ret_GetExternalStorageDirectoryRet("");
    }

    CISApiDispatcher.CISApiMessage Receive_GetPrimaryStorageVolumePath() {
        try {
            StorageManager storageManager = (StorageManager) this.m_app.getSystemService(Context.STORAGE_SERVICE);
            // Below API 24 no lookup is made and the reply is "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StorageVolume storageVolume = storageManager.getPrimaryStorageVolume();
                // getPath is looked up by name at runtime; any reflection failure is caught and
                // the reply becomes "".
                Method method = StorageVolume.class.getMethod("getPath");
                String path = (String) method.invoke(storageVolume);
                return this.Ret_GetPrimaryStorageVolumePathRet(path);
            }
        } catch (Exception e) {
            Log.e(TAG, "Receive_GetPrimaryStorageVolumePath: ", e);
        }
        return this.Ret_GetPrimaryStorageVolumePathRet("");
    }


    CISApiDispatcher.CISApiMessage Receive_CanOpenURL(String URL) {
        this.Log("Receive_CanOpenURL: " + URL);
        return this.Ret_CanOpenURLRet(this.CanOpenURL(URL));
    }

    void Receive_ShowToast(String title, String msg) {
        // A dialog with title and message, not a toast; nothing is shown if either is null.
        if (title != null && msg != null) {
            new AlertDialog.Builder(this.m_activity).setTitle(title).setMessage(msg).show();
        }
    }

    CISApiDispatcher.CISApiMessage Receive_GetRotationLockStatus() {
        try {
            // 1 means auto-rotate is on and 0 means rotation is locked; a missing setting reads as
            // 0, and any exception replies -1.
            int rotationLock = Settings.System.getInt(this.m_activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            return this.Ret_GetRotationLockStatusRet(rotationLock);
        } catch (Exception e) {
            CISApplication.LogE("CISNative", e);
            return this.Ret_GetRotationLockStatusRet(-1);
        }
    }

    void Receive_GetPackageSignature() {
        // No reply is built; the signatures only go to the log.
        this.GetAppSignature();
    }

    CISApiDispatcher.CISApiMessage Receive_GetIsVPNConnected() {
        // Walks the interfaces each time it is called; nothing is cached.
        boolean bVPNConnect = this.GetVPNConnected();
        Log.d(TAG, "Receive_GetIsVPNConnected: " + bVPNConnect);
        return this.Ret_GetIsVPNConnectedRet(bVPNConnect);
    }

    CISApiDispatcher.CISApiMessage Receive_GetIsPackageInstalled(String packageName) {
        // Looked up through the activity's cached PackageManager.
        return this.Ret_GetIsPackageInstalledRet(this.IsPackageInstalled(packageName));
    }

    CISApiDispatcher.CISApiMessage Receive_TestTransferClass(Defines.CISNativeDeviceInfo v) {
        // Returns the received object unchanged, so the two sides can compare a value passed
        // through the protocol.
        return this.Ret_TestTransferClassRet(v);
    }
}
