package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import org.telegram.ui.LaunchActivity;

/**
 * Stand-in for the messenger host's screen framework: one screen of the fragment stack that
 * LaunchActivity hosts. A screen gets its arguments, its own ActionBar and its parent activity
 * before createView, then onResume/onPause while it is on top, and onFragmentDestroy when it
 * leaves the stack.
 */
public class BaseFragment {

    protected View fragmentView;
    protected ActionBar actionBar;
    protected Bundle arguments;
    private LaunchActivity parentLayout;
    private Dialog visibleDialog;

    public BaseFragment() {
    }

    public BaseFragment(Bundle args) {
        arguments = args;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public boolean onFragmentCreate() {
        return true;
    }

    public void onFragmentDestroy() {
        if (visibleDialog != null && visibleDialog.isShowing()) {
            visibleDialog.dismiss();
        }
        visibleDialog = null;
    }

    public View createView(Context context) {
        return null;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /** Called on the system back key; false keeps the screen open. */
    public boolean onBackPressed() {
        return true;
    }

    /** Whether a swipe may open or close the shared-content ribbon over this screen. */
    public boolean isSwipeToToggleAllowed() {
        return true;
    }

    /** Called by the host when the screen joins its stack: gives it the activity and an action bar. */
    public void setParentLayout(LaunchActivity layout) {
        parentLayout = layout;
        if (layout != null && actionBar == null) {
            actionBar = new ActionBar(layout);
        }
    }

    public LaunchActivity getParentLayout() {
        return parentLayout;
    }

    public Activity getParentActivity() {
        return parentLayout;
    }

    public ActionBar getActionBar() {
        return actionBar;
    }

    public View getFragmentView() {
        return fragmentView;
    }

    public boolean presentFragment(BaseFragment fragment) {
        return presentFragment(fragment, false);
    }

    /** Puts fragment on top of the host's stack; removeLast drops the screen that was on top. */
    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        return parentLayout != null && parentLayout.presentFragment(fragment, removeLast);
    }

    public void finishFragment() {
        if (parentLayout != null) {
            parentLayout.removeFragmentFromStack(this);
        }
    }

    public void removeSelfFromStack() {
        finishFragment();
    }

    public Dialog showDialog(Dialog dialog) {
        if (dialog == null || parentLayout == null || parentLayout.isFinishing()) {
            return null;
        }
        if (visibleDialog != null && visibleDialog.isShowing()) {
            visibleDialog.dismiss();
        }
        visibleDialog = dialog;
        dialog.show();
        return dialog;
    }
}
