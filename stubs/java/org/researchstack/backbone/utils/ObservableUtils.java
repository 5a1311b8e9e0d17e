// Replaces ResearchStack's ObservableUtils (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.utils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/** Rx helpers. */
public class ObservableUtils {
    private ObservableUtils() {
    }

    /** Works on a background thread and delivers on the main thread. */
    public static <T> Observable.Transformer<T, T> applyDefault() {
        return observable -> observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
