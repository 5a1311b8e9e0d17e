/*
 * Base fragment for screens that have no real content yet: it inflates a shared placeholder layout
 * and fills its text view with a message that names the screen, taken from the subclass's getName.
 */
package org.callatra.research.bp;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Displays fragment when the platform hasn't been implemented
 */
public abstract class BpNotImplementedFragment extends Fragment {
    protected TextView notImplementedTextView;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bp_feature_not_implemented, container, false);
    }

    @Override
    public void onViewCreated (View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getName is called only once the view exists; for example, a name of History gives "The
        // History screen will be implemented in a future version".
        String notImplementedMessage = String.format("The %s screen will be implemented in a future version", getName());

        notImplementedTextView = (TextView) view.findViewById(R.id.bp_feature_not_implemented_text);
        notImplementedTextView.setText(notImplementedMessage);
    }

    /**
     * Returns the screen name placed in the placeholder message.
     */
    public abstract String getName();
}
