package com.samsung.bslibrary;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test stand-in for libbsutil.so, which can't be had: no library is loaded and its init succeeds. */
@Implements(className = "com.samsung.bslibrary.BSSensorManager", isInAndroidSdk = false)
public class ShadowBSSensorManagerNative {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected boolean init() {
        return true;
    }
}
