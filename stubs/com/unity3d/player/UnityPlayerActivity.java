/*
 * Stand-in for the Unity engine's player activity (not rebuilt here): a plain Activity that the
 * game's main activity extends. The real one hosts Unity's renderer; this one shows nothing.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
