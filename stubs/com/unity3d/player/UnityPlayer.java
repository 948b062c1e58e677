package com.unity3d.player;

import android.app.Activity;

/** Stand-in for the Unity engine's player: only the game's Activity, which the game side sets. */
public class UnityPlayer {
    public static Activity currentActivity;
}
