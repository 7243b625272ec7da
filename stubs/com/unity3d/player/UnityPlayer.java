// Stand-in for the Unity engine's player (Unity is not rebuilt here): holds the game's current
// activity and prints each message that the plug-in sends to a game object.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("[unity] " + gameObject + "." + method + "(" + message + ")");
    }
}
