/*
 * Shows the user's profile: the name, a completion bar for enhancing the profile, and a list of
 * labelled fields built from a fixed table of keys and labels. Data refreshes when the fragment
 * resumes while visible, or when it becomes visible after its views exist. Each refresh waits for
 * the baseline, profile and enhance-profile managers in turn before filling the views. Field
 * values come from the profile manager, except the cuff type, which comes from the baseline
 * manager.
 */
package org.callatra.research.bp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Map;

import org.callatra.bridge.researchstack.BpBaselineManager;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpEnhanceProfileManager;
import org.callatra.bridge.researchstack.BpProfileManager;

public class BpProfileFragment extends Fragment {

    /**
     * Keys are profile field names and values are string resource names for their labels, resolved
     * at runtime. ImmutableMap keeps insertion order, so the rows appear in this order.
     */
    static final Map<String, String> PROFILE_FIELD_MAP = ImmutableMap.<String, String>builder()
            .put("name", "bp_full_name")
            .put("email", "bp_email_address")
            .put("sex", "rsb_gender")
            .put("height", "bp_height")
            .put("weight", "bp_weight")
            .put("ethnicity", "bp_race")
            .put("cuff_type", "bp_calibration")
            .build();

    protected TextView nameText;
    protected ImageButton settingsButton;

    protected Button enhanceButton;
    protected TextView enhanceText;
    protected ProgressBar enhanceProgress;

    protected LinearLayout profileContainer;
    protected Button editProfileButton;

    // ** MARK: LIFECYCLE

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bp_fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameText = (TextView) view.findViewById(R.id.bp_profile_name);
        settingsButton = (ImageButton) view.findViewById(R.id.bp_profile_settings_button);

        enhanceButton = (Button) view.findViewById(R.id.bp_profile_enhance_button);
        enhanceText = (TextView) view.findViewById(R.id.bp_profile_enhance_progress_text);
        enhanceProgress = (ProgressBar) view.findViewById(R.id.bp_profile_enhance_progress);

        profileContainer = (LinearLayout) view.findViewById(R.id.bp_profile_fields_container);
        editProfileButton = (Button) view.findViewById(R.id.bp_profile_edit_button);

        enhanceButton.setOnClickListener(this::onEnhanceProfileClicked);
        settingsButton.setOnClickListener(this::onSettingsClicked);
        editProfileButton.setOnClickListener(this::onEditProfileClicked);
    }

    @Override
    public void onResume() {
        super.onResume();

        // If resuming and we are visible, refresh data
        // We may call refresh data once here, and once in setUserVisibleHint() but this
        // is ok, probably better to be safe and make sure we don't miss anything.
        if (getUserVisibleHint()) {
            refreshData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only refresh if visible, save CPU cycles otherwise
        if (isVisibleToUser && profileContainer != null) {
            refreshData();
        }
    }

    // ** MARK: PRIVATE METHODS

    protected void refreshData() {
        BpProfileFragment that = this;

        // The three waits are nested so that refreshContent runs only after all three managers are
        // initialized. Each manager is captured from its enclosing callback.
        BpDataProvider.getInstance().waitForManagerInitialization(
                new BpDataProvider.BaselineManagerInitializationListener() {
                    @Override
                    public void onInitialized(BpBaselineManager manager) {
                        BpBaselineManager baselineManager = manager;

                        BpDataProvider.getInstance().waitForManagerInitialization(
                                new BpDataProvider.ProfileManagerInitializationListener() {
                                    @Override
                                    public void onInitialized(BpProfileManager manger) {
                                        BpProfileManager profileManager = manger;

                                        BpDataProvider.getInstance().waitForManagerInitialization(
                                                new BpDataProvider.EnhanceProfileManagerInitializationListener() {
                                                    @Override
                                                    public void onInitialized(
                                                            BpEnhanceProfileManager manger) {
                                                        BpEnhanceProfileManager enhanceProfileManager = manger;

                                                        that.refreshContent(baselineManager,
                                                                profileManager, enhanceProfileManager);
                                                    }
                                                });
                                    }
                                });
                    }
                });
    }

    protected void refreshContent(BpBaselineManager baselineManager,
            BpProfileManager profileManager, BpEnhanceProfileManager enhanceProfileManager) {
        // Views will be null, we are being destroyed or not visible, return and do nothing
        if (getActivity() == null || !isAdded()) {
            return;
        }

        refreshName(profileManager);
        refreshEnhanceProgress(enhanceProfileManager);
        // This depends on cuff data too
        refreshProfileFields(baselineManager, profileManager);
    }

    protected void refreshName(BpProfileManager profileManager) {
        nameText.setText(profileManager.getProfileFieldAsString(getActivity(), "name"));
    }

    protected void refreshEnhanceProgress(BpEnhanceProfileManager enhanceProfileManager) {
        int max = 100;
        enhanceProgress.setMax(max);
        float currentPercent = enhanceProfileManager.getCompletionPercent();
        // The completion value is scaled as a fraction of one: 0.456 times 100 is 45.6, which
        // rounds to 46 and is shown as 46%.
        int percent = Math.round(currentPercent * max);
        enhanceProgress.setProgress(percent);
        // Locale.US keeps the number format fixed whatever the device locale.
        enhanceText.setText(String.format(Locale.US, "%d%%", percent));
    }

    protected void refreshProfileFields(BpBaselineManager baselineManager,
            BpProfileManager profileManager) {
        // Clearing first keeps repeated refreshes from adding duplicate rows.
        profileContainer.removeAllViews();

        for (String key : PROFILE_FIELD_MAP.keySet()) {
            View view = getLayoutInflater().inflate(R.layout.bp_view_profile_field, null);
            TextView fieldNameText = (TextView) view.findViewById(R.id.bp_profile_field_name);

            // getIdentifier looks up the label by its resource name and returns 0 when no such
            // string exists.
            int resId = getActivity().getResources().getIdentifier(PROFILE_FIELD_MAP.get(key),
                    "string", getActivity().getPackageName());

            // Skip fields without a string resource for their name
            if (resId == 0) {
                continue;
            }

            fieldNameText.setText(resId);

            TextView valueText = (TextView) view.findViewById(R.id.bp_profile_field_value);
            // The value can be null, as when no cuff state is known.
            valueText.setText(profileFieldValue(getActivity(), profileManager, baselineManager, key));

            profileContainer.addView(view, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Static and given its managers as arguments, so it reads no fragment state.
     */
    public static String profileFieldValue(Context context,
            BpProfileManager profileManager, BpBaselineManager baselineManager,
            String key) {
        // Only cuff_type is special-cased; every other key, including name, is read from the
        // profile manager.
        if (key.equals("cuff_type")) {
            String cuffStateString = baselineManager.getCuffStateAsString();

            if (cuffStateString == null) {
                return null;
            }

            // Any non-null cuff string other than the two matched cases, including an unrecognised
            // one, is shown as no cuff.
            switch (cuffStateString) {
                default:
                    return context.getString(R.string.bp_profile_no_cuff);

                case "A&D":
                    return context.getString(R.string.bp_profile_a_and_d);

                case "Other":
                    return context.getString(R.string.bp_profile_other_cuff);
            }
        }

        return profileManager.getProfileFieldAsString(context, key);
    }

    // ** MARK: ON CLICK HANDLERS

    protected void onEnhanceProfileClicked(View view) {
        startActivity(new Intent(getActivity(), BpEnhanceProfileActivity.class));
    }

    protected void onEditProfileClicked(View view) {
        startActivity(new Intent(getActivity(), BpEditProfileActivity.class));
    }

    protected void onSettingsClicked(View view) {
        getActivity().startActivity(new Intent(getActivity(), BpSettingsActivity.class));
    }
}
