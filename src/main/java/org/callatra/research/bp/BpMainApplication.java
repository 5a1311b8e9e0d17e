/*
 * Sets the application up: initializes ResearchStack with the app's own research stack,
 * initializes the Shealth SDK and logs a bad-argument failure instead of failing, and installs
 * MultiDex when the base context is attached. Static helpers give activities a storage pin login
 * that never prompts, plus shared error dialogs and toasts. On configuration changes the font
 * scale is capped at BpMainActivity.MAX_FONT_SCALE.
 */
package org.callatra.research.bp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.samsung.android.sdk.shealth.Shealth;

import java.net.UnknownHostException;

import org.researchstack.backbone.ResearchStack;
import org.researchstack.backbone.StorageAccess;
import org.callatra.bridge.android.BridgeApplication;
import org.callatra.bridge.researchstack.BpResearchStack;

public class BpMainApplication extends BridgeApplication {

    // Fixed pin code used for StorageAccess, the user is never asked for one
    public static final String PIN_CODE = "1234";

    private static final String LOG_TAG = BpMainApplication.class.getCanonicalName();

    /**
     * Kept for the application's lifetime after it is passed to ResearchStack.init.
     */
    BpResearchStack researchStack;

    @Override
    public void onCreate() {
        super.onCreate();

        researchStack = new BpResearchStack(this);
        ResearchStack.init(this, researchStack);

        Shealth samsungAPI = new Shealth();

        try {
            // Only IllegalArgumentException is caught; it is logged and startup continues.
            samsungAPI.initialize(this);
        } catch (IllegalArgumentException e) {
            Log.d(LOG_TAG, "Samsung Digital Health Initialization failed. - IllegalArgumentException " + e.toString());
        }
    }

    @Override
    protected void initStetho() {
        // Stetho is not initialized
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // MultiDex.install must run here, before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    // The same default pin code is used every time instead of asking the user.
    public static void mockAuthenticate(Context context) {
        // Creates the fixed pin on the first call and authenticates with it on every later call.
        if (StorageAccess.getInstance().hasPinCode(context)) {
            StorageAccess.getInstance().authenticate(context, PIN_CODE);
        } else {
            StorageAccess.getInstance().createPinCode(context, PIN_CODE);
        }
    }

    public static void showAuthErrorAlert(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.bp_error)
                .setMessage(R.string.bp_auth_error)
                .setPositiveButton(R.string.rsb_BUTTON_OK, null)
                .create().show();
    }

    public static void showErrorToast(Context context, Throwable error) {
        // A missing host is shown as the check-internet message; any other error shows its own
        // localized message.
        String errorText = (error instanceof UnknownHostException)
                ? context.getString(R.string.bp_check_internet)
                : error.getLocalizedMessage();

        Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show();
    }

    /**
     * Chooses the message the same way as showErrorToast but shows it in a dialog.
     */
    public static void showErrorAlert(Context context, Throwable error) {
        String errorText = (error instanceof UnknownHostException)
                ? context.getString(R.string.bp_check_internet)
                : error.getLocalizedMessage();

        showErrorAlert(context, errorText);
    }

    public static void showErrorAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.bp_error)
                .setMessage(message)
                .setPositiveButton(R.string.rsb_BUTTON_OK, null)
                .create().show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Clone the configuration and cap its fontScale
        Configuration modifiedConfig = new Configuration(newConfig);
        // Only scales above the cap are changed; for example, 1.5 becomes 1.30 and scaledDensity
        // becomes 1.30 times density, while smaller scales are left as they are.
        if (modifiedConfig.fontScale > BpMainActivity.MAX_FONT_SCALE) {
            modifiedConfig.fontScale = BpMainActivity.MAX_FONT_SCALE;
            Context context = getApplicationContext();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context
                    .WINDOW_SERVICE);
            // Metrics are refreshed from the default display before scaledDensity is overridden.
            windowManager.getDefaultDisplay().getMetrics(metrics);

            // Adjust the scaledDensity and set it
            metrics.scaledDensity = modifiedConfig.fontScale * metrics.density;
            context.getResources().updateConfiguration(modifiedConfig, metrics);
        }
    }
}
