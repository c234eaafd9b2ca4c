/*
 * The bar is always 56dp plus the extra height, with no room for a status bar and no other size
 * for tablets or landscape, where the messenger's bar is 64dp on tablets and 48dp in landscape.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Stand-in for the messenger host's action bar: a bar at the top of each screen with a back
 * button (reported as item -1; image 0 hides it), a title and a menu of items on the right.
 */
public class ActionBar extends FrameLayout {

    public static class ActionBarMenuOnItemClick {
        public void onItemClick(int id) {
        }
    }

    private final ImageView backButtonImageView;
    private final TextView titleTextView;
    private ActionBarMenu menu;
    private ActionBarMenuOnItemClick actionBarMenuOnItemClick;
    private int extraHeight;
    private boolean allowOverlayTitle;

    public ActionBar(Context context) {
        super(context);
        setBackgroundColor(0xff527da3);
        backButtonImageView = new ImageView(context);
        backButtonImageView.setScaleType(ImageView.ScaleType.CENTER);
        backButtonImageView.setVisibility(GONE);
        backButtonImageView.setContentDescription("Back");
        backButtonImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionBarMenuOnItemClick != null) {
                    actionBarMenuOnItemClick.onItemClick(-1);
                }
            }
        });
        addView(backButtonImageView, LayoutHelper.createFrame(54, -1, Gravity.LEFT | Gravity.TOP, 0, 0, 0, 0));
        titleTextView = new TextView(context);
        titleTextView.setTextColor(0xffffffff);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleTextView.setSingleLine(true);
        titleTextView.setGravity(Gravity.CENTER_VERTICAL);
        addView(titleTextView, LayoutHelper.createFrame(-2, -1, Gravity.LEFT | Gravity.TOP, 72, 0, 0, 0));
    }

    public void setBackButtonImage(int resource) {
        if (resource == 0) {
            backButtonImageView.setVisibility(GONE);
        } else {
            backButtonImageView.setImageResource(resource);
            backButtonImageView.setVisibility(VISIBLE);
        }
    }

    public void setTitle(CharSequence value) {
        titleTextView.setText(value);
        titleTextView.setVisibility(value != null && value.length() > 0 ? VISIBLE : GONE);
    }

    public void setAllowOverlayTitle(boolean value) {
        // The flag is only stored here; nothing reads it, so an overlay title is never shown.
        allowOverlayTitle = value;
    }

    /** Added to the bar's standard height (56dp); negative makes it lower. */
    public void setExtraHeight(int value) {
        extraHeight = value;
        requestLayout();
    }

    public void setActionBarMenuOnItemClick(ActionBarMenuOnItemClick listener) {
        actionBarMenuOnItemClick = listener;
    }

    public ActionBarMenu createMenu() {
        if (menu == null) {
            menu = new ActionBarMenu(getContext(), this);
            addView(menu, LayoutHelper.createFrame(-2, -1, Gravity.RIGHT | Gravity.TOP, 0, 0, 0, 0));
        }
        return menu;
    }

    void onMenuItemClick(int id) {
        if (actionBarMenuOnItemClick != null) {
            actionBarMenuOnItemClick.onItemClick(id);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = AndroidUtilities.dp(56) + extraHeight;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
