// Stand-in for Unity's engine class com.unity3d.player.UnityPlayer, which no registry serves.
// Unity's player sets currentActivity to the game's activity; here the example and the tests set
// it. It is left out of the plug-in jar, since Unity brings the real class.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
