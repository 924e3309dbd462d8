package com.gallaria.cisframework;

import android.content.Intent;

/**
 * Implemented by the SDK classes that CISActivity passes activity results on to.
 */
public interface ICISCustomSDKExtend_OnActivityResult {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
