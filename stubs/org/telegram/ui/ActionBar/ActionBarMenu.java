package org.telegram.ui.ActionBar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;

/**
 * Stand-in for the messenger host's action-bar menu: a row of icon items on the right of the
 * bar; a tap on one (or on a sub-item of a drop-down) reports its id to the bar's listener.
 */
public class ActionBarMenu extends LinearLayout {

    private final ActionBar parentActionBar;

    public ActionBarMenu(Context context, ActionBar actionBar) {
        super(context);
        setOrientation(HORIZONTAL);
        parentActionBar = actionBar;
    }

    public ActionBarMenuItem addItem(final int id, int icon) {
        ActionBarMenuItem item = new ActionBarMenuItem(getContext(), this, 0, 0);
        item.setTag(id);
        item.setIcon(icon);
        addView(item, new LinearLayout.LayoutParams(AndroidUtilities.dp(48), LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL));
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(id);
            }
        });
        return item;
    }

    public void onItemClick(int id) {
        parentActionBar.onMenuItemClick(id);
    }
}
