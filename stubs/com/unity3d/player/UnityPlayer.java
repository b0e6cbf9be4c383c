// Stand-in for the game engine's player, which can't be had here: no engine runs and no game
// object receives anything; a message sent to one is only logged under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
