// Stand-in for the tooltips library's ToolTipsManager (its only served release has no
// dismissAll): written from HomeAttendance's calls. show() adds the bubble to the tooltip's root
// view beside its anchor; dismissAll() removes every bubble it shows.
package com.tomergoldst.tooltips;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ToolTipsManager {
    final List<View> shown = new ArrayList<>();

    /**
     * Shows the bubble at once as a plain rounded TextView, without the pointer arrow and the
     * fade-in animation that the library's tooltips get. The bubble is measured against the root's
     * width before place() positions it.
     */
    public View show(ToolTip tip) {
        final TextView bubble = new TextView(tip.context);
        if (tip.textAppearance != 0) bubble.setTextAppearance(tip.textAppearance);
        bubble.setText(tip.message);
        bubble.setGravity(tip.gravity == 1 ? Gravity.START : tip.gravity == 2 ? Gravity.END : Gravity.CENTER);
        int padding = Math.round(8 * tip.context.getResources().getDisplayMetrics().density);
        bubble.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(tip.backgroundColor);
        background.setCornerRadius(padding);
        bubble.setBackground(background);

        tip.root.addView(bubble, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bubble.measure(View.MeasureSpec.makeMeasureSpec(tip.root.getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        place(tip, bubble, bubble.getMeasuredWidth(), bubble.getMeasuredHeight());
        shown.add(bubble);
        return bubble;
    }

    /** Puts the bubble above, below, left or right of the anchor, in the root's coordinates. */
    static void place(ToolTip tip, View bubble, int width, int height) {
        int[] anchorAt = new int[2], rootAt = new int[2];
        tip.anchor.getLocationInWindow(anchorAt);
        tip.root.getLocationInWindow(rootAt);
        float left = anchorAt[0] - rootAt[0], top = anchorAt[1] - rootAt[1];
        float right = left + tip.anchor.getWidth(), bottom = top + tip.anchor.getHeight();
        float x, y;
        if (tip.position == ToolTip.POSITION_LEFT_TO || tip.position == ToolTip.POSITION_RIGHT_TO) {
            x = tip.position == ToolTip.POSITION_LEFT_TO ? left - width : right;
            y = tip.align == ToolTip.ALIGN_LEFT ? top : tip.align == ToolTip.ALIGN_RIGHT ? bottom - height : (top + bottom - height) / 2f;
        } else {
            y = tip.position == ToolTip.POSITION_ABOVE ? top - height : bottom;
            x = tip.align == ToolTip.ALIGN_LEFT ? left : tip.align == ToolTip.ALIGN_RIGHT ? right - width : (left + right - width) / 2f;
        }
        bubble.setX(x);
        bubble.setY(y);
    }

    public void dismissAll() {
        for (View bubble : shown) {
            if (bubble.getParent() instanceof ViewGroup) ((ViewGroup) bubble.getParent()).removeView(bubble);
        }
        shown.clear();
    }
}
