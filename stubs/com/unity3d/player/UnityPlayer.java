package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player, which can't run here: it renders nothing. It keeps the
 * activity that the game runs in and writes each message sent to a C# script to the log (tag
 * "Unity"), so that a run shows what Unity would receive.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }

    /**
     * Does nothing in this stub; in Unity, quit shuts the player down.
     */
    public void quit() {
    }
}
