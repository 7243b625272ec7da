// Stand-in for the Unity game's main activity: it becomes UnityPlayer.currentActivity as the Unity
// player does, and hands its pause and resume to MoPub as a MoPub game's activity does.
package com.google.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.mopub.common.MoPub;
import com.unity3d.player.UnityPlayer;

public class MessagingUnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MoPub.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MoPub.onResume(this);
    }
}
