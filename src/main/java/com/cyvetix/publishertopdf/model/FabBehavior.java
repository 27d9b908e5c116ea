/*
 * A CoordinatorLayout behavior that lifts a LinearLayout above any Snackbar shown in the same
 * parent, and follows the snackbar as it slides in and out.
 */
package com.cyvetix.publishertopdf.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public class FabBehavior extends CoordinatorLayout.Behavior<LinearLayout> {

    public FabBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, LinearLayout fab, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, LinearLayout fab, View dependency) {
        // The offset is the snackbar's translation minus its height, capped at zero. A fully shown
        // 120px snackbar at translation 0 gives -120, and at translation 120 (slid out) it gives
        // 0.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        fab.setTranslationY(translationY);
        return true;
    }
}
