package com.samsung.sra.ucsf.gamecore.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.callback.BundleCallback;

/**
 * Base of the trial fragments that run a libGDX game. The game runs in an
 * AndroidFragmentApplication, added as a child fragment into the view_task_game container of the
 * trial layout; the host activity implements AndroidFragmentApplication.Callbacks. The game
 * reports its end through onResult.
 */
public abstract class BaseGameFragment extends BaseTaskFragment implements BundleCallback {

    /**
     * fragmentRoot is the trial layout, which holds the view_task_game container.
     */
    void attachGameView(@NonNull View fragmentRoot, @NonNull ApplicationListener game) {
        GameFragment gameFragment = new GameFragment();
        gameFragment.game = game;
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.view_task_game, gameFragment)
                .commit();
    }

    /**
     * Hosts one game; a new one is made for every trial.
     */
    public static class GameFragment extends AndroidFragmentApplication {

        private ApplicationListener game;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return initializeForView(game);
        }
    }
}
