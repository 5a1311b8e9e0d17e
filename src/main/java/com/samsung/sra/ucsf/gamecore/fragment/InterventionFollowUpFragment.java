/*
 * Shared base for follow-up question fragments. It captures the host callback while attached and
 * keeps the set of options the user has picked, which subclasses fill from their own views and
 * turn into a result with buildResult.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;

import com.samsung.sra.ucsf.gamecore.callback.InterventionFollowUpCallback;
import com.samsung.sra.ucsf.gamecore.data.result.InterventionFollowUpOptionResult;
import com.samsung.sra.ucsf.gamecore.data.result.InterventionFollowUpResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public abstract class InterventionFollowUpFragment extends Fragment {
    InterventionFollowUpCallback callback;
    /**
     * A HashSet, so a repeated option counts once, and adding or removing depends on the option
     * result's equals and hashCode.
     */
    final Set<InterventionFollowUpOptionResult> selectedOptions = new HashSet<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InterventionFollowUpCallback) {
            callback = (InterventionFollowUpCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IInterventionCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    InterventionFollowUpResult buildResult(@StringRes int question) {
        // No selection yields null, the same value the skip handlers send.
        if (selectedOptions.isEmpty()) {
            return null;
        }
        final InterventionFollowUpResult result = new InterventionFollowUpResult();
        result.setQuestion(getString(question));
        // Copied into a new list, so the order follows set iteration rather than the order of
        // selection.
        result.setAnswer(new ArrayList<>(selectedOptions));
        return result;
    }
}
