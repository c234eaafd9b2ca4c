/*
 * Shows an icon and an optional drop-down of text rows in a plain white PopupWindow. Here
 * backgroundColor is only a flat background and iconColor is ignored. The drop-down opens only
 * through toggleSubMenu, whereas in the host a tap on an item with sub-items opens it through the
 * menu.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;

/**
 * Stand-in for the messenger host's action-bar item: an icon (or any child views) in the bar,
 * optionally with a drop-down sub-menu of text rows (addSubItem); a tap on a row reports its id
 * through the menu to the bar's listener.
 */
public class ActionBarMenuItem extends FrameLayout {

    private final ActionBarMenu parentMenu;
    private ImageView iconView;
    private LinearLayout subMenuLayout;
    private PopupWindow popupWindow;
    private boolean enableSubmenu = true;
    private int subMenuOpenSide = 0;

    public ActionBarMenuItem(Context context, ActionBarMenu menu, int backgroundColor, int iconColor) {
        super(context);
        parentMenu = menu;
        if (backgroundColor != 0) {
            setBackgroundColor(backgroundColor);
        }
    }

    public void setIcon(int resource) {
        if (iconView == null) {
            iconView = new ImageView(getContext());
            iconView.setScaleType(ImageView.ScaleType.CENTER);
            addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        iconView.setImageResource(resource);
    }

    public TextView addSubItem(final int id, String text) {
        if (subMenuLayout == null) {
            subMenuLayout = new LinearLayout(getContext());
            subMenuLayout.setOrientation(LinearLayout.VERTICAL);
            subMenuLayout.setBackgroundColor(0xffffffff);
        }
        TextView textView = new TextView(getContext());
        textView.setTextColor(0xff212121);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        textView.setMinWidth(AndroidUtilities.dp(196));
        textView.setText(text);
        textView.setTag(id);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                if (parentMenu != null) {
                    parentMenu.onItemClick(id);
                }
            }
        });
        subMenuLayout.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(48)));
        return textView;
    }

    /** 0: the sub-menu opens aligned with the item's right edge; 1: with its left edge. */
    public void setSubMenuOpenSide(int side) {
        subMenuOpenSide = side;
    }

    public void setEnableSubmenu(boolean value) {
        enableSubmenu = value;
        if (!value && popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public void toggleSubMenu() {
        if (subMenuLayout == null) {
            return;
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }
        if (!enableSubmenu) {
            return;
        }
        if (popupWindow == null) {
            popupWindow = new PopupWindow(subMenuLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
        }
        subMenuLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int x = subMenuOpenSide == 0 ? getMeasuredWidth() - subMenuLayout.getMeasuredWidth() : 0;
        popupWindow.showAsDropDown(this, x, 0);
    }
}
