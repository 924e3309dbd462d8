/*
 * Bridges share and install-check requests for the Instagram app between the dispatcher and
 * Android. Requests for PROTOCOL reach processMessage or processMessageCall once onCreate has
 * registered this object, and both depend on mActivity, which onActivityCreated stores. A
 * sharePhoto request builds a send intent limited to the Instagram package and starts a chooser
 * for a result. The outcome comes back later as an OnShareSuccess or OnShareFail message, sent
 * from onActivityResult, or sent straight from sharePhoto when the app is missing or an exception
 * occurs.
 */
package com.gallaria.instagram;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.ICISCustomSDKExtend_OnActivityResult;
import com.gallaria.cisframework.ICIScustomSDK;

import java.io.File;

public class CISInstagramSocialSDK implements ICIScustomSDK, CISApiDispatcher.CISApiProtocol, ICISCustomSDKExtend_OnActivityResult
{
    public static final String TAG = "[CISInstagram] java ";
    /**
     * Used both as the registration key and as the protocol name on every result message this
     * class sends.
     */
    public final static String PROTOCOL = "com.gallaria.instagram";
    /**
     * Tags the chooser launch so that onActivityResult ignores results meant for other components.
     */
    private static final int REQ_CODE_INSTAGRAM = 563;
    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";

    /**
     * Context for the package checks and the activity that starts the chooser; it stays null until
     * onActivityCreated runs.
     */
    private Activity mActivity;

    @Override
    public void processMessage(String message, CISApiDispatcher.CISApiMessage data)
    {
        switch (message)
        {
            case "sharePhoto":
            {
                final String imagePath = data.getPropertyString("imagePath");
                sharePhoto(imagePath);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage processMessageCall(String message, CISApiDispatcher.CISApiMessage data)
    {
        switch (message)
        {
            case "IsInstalled":
            {
                boolean isInstalled = checkAppInstalled(mActivity, INSTAGRAM_PACKAGE);
                CISApiDispatcher.CISApiMessage result = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "IsInstalled");
                result.putProperty("isInstalled", isInstalled);
                return result;
            }
            default:
                return null;
        }
    }

    /**
     * Failures are not thrown to the caller. A null imagePath (the File constructor throws) or a
     * null mActivity lands in the catch and is reported as OnShareFail with the exception text.
     */
    private void sharePhoto(String imagePath)
    {
        try
        {
            Uri imageUri = Uri.fromFile(new File(imagePath));
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, imageUri);

            // With the package set, the chooser lists only Instagram's activities that accept this
            // intent.
            share.setPackage(INSTAGRAM_PACKAGE);

            boolean isInstalled = checkAppInstalled(mActivity, INSTAGRAM_PACKAGE);
            if (isInstalled)
            {
                Log.d(TAG, "Instagram App is detected");
                mActivity.startActivityForResult(Intent.createChooser(share, " "), REQ_CODE_INSTAGRAM);
            }
            else
            {
                Log.d(TAG, "Instagram App is not installed");
                sendSharePhotoResult(false, "Not installed");
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, e.toString());
            sendSharePhotoResult(false, e.toString());
        }
    }

    /**
     * errorMessage is sent only with the failure message and is ignored on success.
     */
    private void sendSharePhotoResult(boolean success, String errorMessage)
    {
        if (success)
        {
            CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnShareSuccess");
            message.putProperty("platformName", "Instagram");
            CISApiDispatcher.SendMessage(message);
        }
        else
        {
            CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnShareFail");
            message.putProperty("platformName", "Instagram");
            message.putProperty("errorMessage", errorMessage);
            CISApiDispatcher.SendMessage(message);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQ_CODE_INSTAGRAM)
        {
            // Every result code other than RESULT_OK, including a cancel, becomes OnShareFail with
            // "Share cancelled".
            sendSharePhotoResult(resultCode == Activity.RESULT_OK, "Share cancelled");
        }
    }

    @Override
    public void onCreate(Application app)
    {
        CISApiDispatcher.RegistReceiver(PROTOCOL, this);
    }

    @Override
    public void onActivityCreated(Activity activity)
    {
        mActivity = activity;

        // An empty VM policy keeps sharing imagePath as a file:// URI from throwing FileUriExposedException
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
    }

    @Override
    public void onActivityStarted(Activity activity)
    {

    }

    @Override
    public void onActivityResumed(Activity activity)
    {

    }

    @Override
    public void onActivityPaused(Activity activity)
    {

    }

    @Override
    public void onActivityStopped(Activity activity)
    {

    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {

    }

    /**
     * Returns false for a null or empty name and when the package manager does not know the
     * package; flag 0 requests no extra package details.
     */
    private boolean checkAppInstalled(Context ctx, String pkgName)
    {
        if (pkgName == null || pkgName.isEmpty())
        {
            return false;
        }
        PackageInfo info = null;
        try
        {
            info = ctx.getPackageManager().getPackageInfo(pkgName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }

        return info != null;
    }
}
