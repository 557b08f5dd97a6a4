package com.unity3d.player;

import android.util.Log;

/** Stand-in for the Unity engine (not the real engine): each message to a script is logged under "Unity". */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
