package com.samsung.sra.ucsf.gamecore.activity;

import static com.samsung.sra.ucsf.gamecore.activity.ChallengePlayer.idle;
import static com.samsung.sra.ucsf.gamecore.activity.ChallengePlayer.screen;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.callback.BundleCallback;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Reaches the libGDX game of the trial on screen, for the tests of the two game challenges.
 */
final class GameHost {

    private GameHost() {
    }

    /** The game that the trial fragment handed to its GL host in view_task_game. */
    @SuppressWarnings("unchecked")
    static <G extends ApplicationListener> G game(Activity activity) {
        Fragment host = screen(activity).getChildFragmentManager().findFragmentById(R.id.view_task_game);
        assertTrue(host instanceof AndroidFragmentApplication);
        return (G) ((ShadowAndroidFragmentApplication) Shadow.extract(host)).game;
    }

    /** Sends the game's result Bundle to the listener the game was given, as the game does at its end. */
    static void finish(ApplicationListener game, Bundle result) {
        BundleCallback listener = ReflectionHelpers.getField(game, "resultListener");
        listener.onResult(result);
        idle(100);
    }
}
