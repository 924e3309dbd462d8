// Stand-in for the Unity engine: its player activity, a plain Activity here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
