/*
 * Stand-in for the Unity engine's UnityPlayer (not rebuilt here). UnitySendMessage would call a
 * method of a game object in the C# scripts; here each message is logged under the tag "Unity",
 * so that a run or a test can see what the Java side told the game.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "Unity";

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}
}
