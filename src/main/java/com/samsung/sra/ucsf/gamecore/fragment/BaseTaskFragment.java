/*
 * Shared base for task fragments. It requires the host to implement TaskCallback, holds that
 * callback between attach and detach, and keeps the trial index that subclasses advance and
 * report.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.callback.TaskCallback;
import com.samsung.sra.ucsf.gamecore.data.set.BaseTrial;

public abstract class BaseTaskFragment extends Fragment {

    /**
     * Null after onDetach, so subclasses must report results only while attached.
     */
    TaskCallback callback;
    /**
     * Index into the trial set's list, package-visible so that subclasses can advance it.
     */
    int trialIndex;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof TaskCallback) {
            callback = (TaskCallback) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ITaskCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    void showSubtitle(@NonNull View fragmentView, @NonNull BaseTrial trial) {
        ((TextView) fragmentView.findViewById(R.id.text_task_subtitle)).setText(trial.getName());
    }


}
