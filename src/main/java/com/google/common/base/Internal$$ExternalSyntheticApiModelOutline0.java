/*
 * Three static overloads named m each wrap one Android framework call: building a Binder from a
 * descriptor, reading an activity's back-invoked dispatcher, and setting a view's autofill
 * importance.
 */
package com.google.common.base;

import android.os.Binder;
import android.window.OnBackInvokedDispatcher;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterView;

public final class Internal$$ExternalSyntheticApiModelOutline0 {
    public static final Binder m(String descriptor) {
        return new Binder(descriptor);
    }

    /**
     * The returned dispatcher type exists only from Android API level 33, so callers must check
     * the device version first.
     */
    public static final OnBackInvokedDispatcher m(FlutterActivity flutterActivity) {
        return flutterActivity.getOnBackInvokedDispatcher();
    }

    public static final void m(FlutterView flutterView, int importantForAutofill) {
        flutterView.setImportantForAutofill(importantForAutofill);
    }
}
