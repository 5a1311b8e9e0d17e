package com.samsung.sra.ucsf.gamecore.activity;

import android.view.View;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test stand-in for libGDX's GL host: Robolectric has no OpenGL ES, and libGDX 1.9.10 has no
 * desktop natives for Arm (see README). It loads no natives, keeps the game instead of starting it,
 * and shows a plain View; attaching still checks the host's AndroidFragmentApplication.Callbacks.
 */
@Implements(AndroidFragmentApplication.class)
public class ShadowAndroidFragmentApplication {

    @RealObject
    private AndroidFragmentApplication realHost;
    ApplicationListener game;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public View initializeForView(ApplicationListener listener) {
        game = listener;
        return new View(realHost.getActivity());
    }

    @Implementation
    public void onResume() {
        ReflectionHelpers.setField(realHost, "mCalled", true);
    }

    @Implementation
    public void onPause() {
        ReflectionHelpers.setField(realHost, "mCalled", true);
    }
}
