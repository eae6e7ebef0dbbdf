// Stand-in for RxPermissions (not served by Maven Central): only what this app calls.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.Arrays;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * Runtime permission requests as an Observable. The activity must be a support FragmentActivity:
 * requests go through a headless RxPermissionsFragment added to it.
 */
public class RxPermissions {

    static final String TAG = "RxPermissions";

    private final Activity activity;
    private boolean logging;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    /**
     * On subscribe: emits true and completes when all {@code permissions} are granted already;
     * otherwise asks for them and emits whether the user granted all of them, then completes.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) {
                if (allGranted(permissions)) {
                    log("Already granted: " + Arrays.toString(permissions));
                    emitter.onNext(true);
                    emitter.onComplete();
                    return;
                }
                log("Requesting: " + Arrays.toString(permissions));
                fragment().request(permissions, new RxPermissionsFragment.Callback() {
                    @Override
                    public void onResult(boolean granted) {
                        log("Granted all " + Arrays.toString(permissions) + ": " + granted);
                        emitter.onNext(granted);
                        emitter.onComplete();
                    }
                });
            }
        });
    }

    private boolean allGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private RxPermissionsFragment fragment() {
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        RxPermissionsFragment fragment = (RxPermissionsFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
        return fragment;
    }

    private void log(String message) {
        if (logging) {
            Log.d(TAG, message);
        }
    }
}
