/*
 * A CoordinatorLayout behaviour that lifts a RelativeLayout child clear of a Snackbar.
 * layoutDependsOn reacts only to Snackbar layouts, onDependentViewChanged shifts the child up by
 * the visible part of the Snackbar, and onDependentViewRemoved undoes the shift. Each callback
 * casts the child, so the behaviour only works on a RelativeLayout.
 */
package com.mellaren.mylibrary;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class RLBehaviour extends CoordinatorLayout.Behavior {
    /**
     * CoordinatorLayout uses this (Context, AttributeSet) constructor when the behaviour is named
     * in layout XML; both arguments are ignored.
     */
    public RLBehaviour(Context context, AttributeSet attrs) {
        super();
    }

    public boolean isSnackbarDependency(CoordinatorLayout parent, RelativeLayout child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return isSnackbarDependency(parent, (RelativeLayout) child, dependency);
    }

    public boolean handleDependentChanged(CoordinatorLayout parent, RelativeLayout child, View dependency) {
        // The Snackbar's translation minus its height, never positive: a fully shown Snackbar 144
        // high (translation 0) gives -144, and a hidden one (translation 144) gives 0.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        // Returning true reports to CoordinatorLayout that the child's position changed.
        return true;
    }

    public void handleDependentRemoved(CoordinatorLayout parent, RelativeLayout child, View dependency) {
        // Calls the superclass onDependentViewRemoved. this.onDependentViewRemoved would route back here and recurse.
        super.onDependentViewRemoved(parent, child, dependency);
        // After the Snackbar leaves, translation becomes min(0, parent bottom minus child bottom),
        // which is 0 whenever the child's bottom is not below the parent's bottom.
        child.setTranslationY(Math.min(0, parent.getBottom() - child.getBottom()));
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return handleDependentChanged(parent, (RelativeLayout) child, dependency);
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        handleDependentRemoved(parent, (RelativeLayout) child, dependency);
    }
}
