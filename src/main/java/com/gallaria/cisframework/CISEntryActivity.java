/*
 * Handles an incoming URL intent: it records the URL, passes it to CISApplication.HandleURLQuery,
 * launches the package's launcher activity and finishes itself at once. The static urls list and
 * lastURL keep every received data string for the life of the process.
 */
package com.gallaria.cisframework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class CISEntryActivity extends Activity{
    public static String lastURL;
    /**
     * Grows by one entry on each onCreate and is never cleared here; a missing data string is
     * added as null.
     */
    public static ArrayList<String> urls = new ArrayList<String>();
    public void Log(String lg){
        CISApplication.LogD("CISNativeAndroid",lg);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Log("[CISURLQuery]Activity1 onCreate: "+intent.getDataString());
        urls.add(intent.getDataString());
        lastURL = intent.getDataString();
        // The URL is handled before the launcher activity starts, so any dev-tool flags it carries
        // already apply when that activity starts up.
        CISApplication.HandleURLQuery( lastURL);
        Log("[CISURLQuery]Activity1 "+urls.size());
        String packageName = this.getApplicationContext().getPackageName();
        String mainActivityName = this.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();
        try {
            // If the launcher class cannot be loaded, the launch is skipped but the activity still
            // finishes.
            Class<?> mainclass = Class.forName(mainActivityName);
            startActivity(new Intent(this,mainclass));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        finish();
    }
    @Override
    protected void onNewIntent(Intent intent){
        Log("[CISURLQuery]Activity1 newIntent: "+intent.getDataString());
        super.onNewIntent(intent);
    }
    @Override
    protected void onRestart(){
        Log("[CISURLQuery]Activity1 onRestart: "+getIntent().getDataString());
        super.onRestart();
    }
    @Override
    protected void onResume(){
        Log("[CISURLQuery]Activity1 onResume: "+getIntent().getDataString());
        super.onResume();
    }
    @Override
    protected void onStart(){
        Log("[CISURLQuery]Activity1 onStart: "+getIntent().getDataString());
        super.onStart();
    }
    @Override
    protected void onPause(){
        Log("[CISURLQuery]Activity1 onPause "+getIntent().getDataString());
        super.onPause();
    }
    @Override
    protected void onDestroy(){
        Log("[CISURLQuery]Activity1 onDestroy "+getIntent().getDataString());
        super.onDestroy();
    }
}
