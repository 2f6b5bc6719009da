/*
 * An ad that never loads or shows: load reports failure through emit with false, and show,
 * lifecycle hooks and preload support do nothing.
 */
package com.rennetec.network;

import android.os.Bundle;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;

abstract class DummyAd extends Ad<Object> {
    public DummyAd(Void... args) {
        super();
    }

    @Override
    public Observable<AdRequest> load(@NonNull Bundle bundle) {
        // No work is attempted, so each subscriber gets the failed result as soon as it
        // subscribes.
        return Observable.<AdRequest> create(subscriber -> emit(subscriber, false));
    }

    @Override
    public boolean isLoading() { return false; }

    @Override
    public void show() {

    }

    @Override
    public boolean isPreloadSupported() {
        return false;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }
}
