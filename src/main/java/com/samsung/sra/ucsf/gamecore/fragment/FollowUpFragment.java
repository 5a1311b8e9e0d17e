/*
 * Single-choice form of the follow-up option list. The base InterventionFollowUpListFragment
 * builds the screen, and this subclass supplies the editable layout and an adapter that allows
 * only one selection. The follow-up arrives as a Parcelable argument and is unpacked into the
 * inherited followUp field in onCreate.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.adapter.InterventionOptionAdapter;
import com.samsung.sra.ucsf.gamecore.data.InterventionFollowUp;

public class FollowUpFragment extends InterventionFollowUpListFragment {

    public static final String TAG = "h";

    public static FollowUpFragment newInstance(InterventionFollowUp followUp) {
        FollowUpFragment fragment = new FollowUpFragment();

        Bundle args = new Bundle();
        args.putParcelable("ARG_INTERVENTION_FOLLOW_UP", followUp);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() == null) {
            throw new IllegalArgumentException("null arguments");
        }
        // createAdapter below reads followUp.options, so this must run before the adapter is
        // built.
        followUp = getArguments().getParcelable("ARG_INTERVENTION_FOLLOW_UP");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only delegates, so all view building, including the use of layoutResId and
        // createAdapter, stays in the base class.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    @LayoutRes
    int layoutResId() {
        return R.layout.fragment_intervention_follow_up_list_editable;
    }

    @Override
    InterventionOptionAdapter createAdapter() {
        boolean allowMultiSelection = false;
        // The fragment itself is passed as both listener arguments the adapter takes.
        return new InterventionOptionAdapter(followUp.options, allowMultiSelection, this, this);
    }

}
