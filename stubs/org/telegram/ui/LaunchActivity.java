/*
 * Keeps the screens in a stack, each as a page of its action bar over its view in one frame,
 * showing and resuming only the top page. Unlike the host, it always opens on the chats list
 * without checking for a login, and swaps pages with no animation.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;

/**
 * Stand-in for the messenger host's main activity: it hosts the stack of screens (BaseFragment),
 * each shown as its action bar above its view; only the top one is visible and resumed. It opens
 * on the chats list (DialogsActivity), as it does when the intro starts it; back closes the top
 * screen.
 */
public class LaunchActivity extends Activity {

    public final ArrayList<BaseFragment> fragmentsStack = new ArrayList<>();
    private FrameLayout containerView;
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        containerView = new FrameLayout(this);
        setContentView(containerView);
        presentFragment(new DialogsActivity(null), false);
    }

    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        if (fragment == null || isFinishing() || !fragment.onFragmentCreate()) {
            return false;
        }
        fragment.setParentLayout(this);
        View view = fragment.getFragmentView();
        if (view == null) {
            view = fragment.createView(this);
        }
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xffffffff);
        page.addView(fragment.getActionBar(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            page.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        BaseFragment last = fragmentsStack.isEmpty() ? null : fragmentsStack.get(fragmentsStack.size() - 1);
        fragmentsStack.add(fragment);
        containerView.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (last != null) {
            if (resumed) {
                last.onPause();
            }
            pageOf(last).setVisibility(View.GONE);
        }
        if (resumed) {
            fragment.onResume();
        }
        if (removeLast && last != null) {
            removeFragmentFromStack(last);
        }
        return true;
    }

    /** Takes fragment out of the stack (finishFragment); if it was on top, the one below shows. */
    public void removeFragmentFromStack(BaseFragment fragment) {
        int index = fragmentsStack.indexOf(fragment);
        if (index < 0) {
            return;
        }
        boolean wasTop = index == fragmentsStack.size() - 1;
        if (wasTop && resumed) {
            fragment.onPause();
        }
        fragmentsStack.remove(index);
        containerView.removeView(pageOf(fragment));
        fragment.onFragmentDestroy();
        fragment.setParentLayout(null);
        if (fragmentsStack.isEmpty()) {
            finish();
        } else if (wasTop) {
            BaseFragment top = fragmentsStack.get(fragmentsStack.size() - 1);
            pageOf(top).setVisibility(View.VISIBLE);
            if (resumed) {
                top.onResume();
            }
        }
    }

    private static View pageOf(BaseFragment fragment) {
        return (View) fragment.getActionBar().getParent();
    }

    @Override
    public void onBackPressed() {
        if (fragmentsStack.isEmpty()) {
            super.onBackPressed();
            return;
        }
        BaseFragment top = fragmentsStack.get(fragmentsStack.size() - 1);
        if (top.onBackPressed()) {
            removeFragmentFromStack(top);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (!fragmentsStack.isEmpty()) {
            fragmentsStack.get(fragmentsStack.size() - 1).onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (!fragmentsStack.isEmpty()) {
            fragmentsStack.get(fragmentsStack.size() - 1).onPause();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (BaseFragment fragment : new ArrayList<>(fragmentsStack)) {
            fragment.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onDestroy() {
        for (int i = fragmentsStack.size() - 1; i >= 0; i--) {
            BaseFragment fragment = fragmentsStack.remove(i);
            fragment.onFragmentDestroy();
            fragment.setParentLayout(null);
        }
        super.onDestroy();
    }
}
