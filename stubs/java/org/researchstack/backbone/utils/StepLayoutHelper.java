// Replaces ResearchStack's StepLayoutHelper (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.researchstack.backbone.DataResponse;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.layout.StepLayout;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class StepLayoutHelper {
    private StepLayoutHelper() {
    }

    /** Told how a server call made for a step layout ended. */
    public interface WebCallback {
        void onSuccess(DataResponse response);

        void onFail(Throwable throwable);
    }

    /**
     * Creates the step's layout through its (Context) constructor, filling its parent. The caller
     * sets its callbacks and initializes it.
     */
    public static StepLayout createLayoutFromStep(Step step, Context context) {
        try {
            StepLayout layout = (StepLayout) step.getStepLayoutClass()
                    .getConstructor(Context.class).newInstance(context);
            layout.getLayout().setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return layout;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the layout of step " + step.getIdentifier(), e);
        }
    }

    /**
     * Runs the call off the main thread and tells the callback on it, but only while the layout
     * is still on screen.
     */
    public static void safePerform(Observable<DataResponse> call, StepLayout layout, WebCallback callback) {
        WeakReference<View> view = new WeakReference<>(layout.getLayout());
        call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (isShown(view)) {
                        callback.onSuccess(response);
                    }
                }, error -> {
                    if (isShown(view)) {
                        callback.onFail(error);
                    }
                });
    }

    private static boolean isShown(WeakReference<View> view) {
        return view.get() != null && view.get().isAttachedToWindow();
    }
}
