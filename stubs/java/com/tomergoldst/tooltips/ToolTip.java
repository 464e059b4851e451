// Stand-in for the tooltips library's ToolTip (its only served release lacks the members that
// HomeAttendance calls): written from those calls. A tooltip is a text bubble placed beside an
// anchor view inside a root view.
package com.tomergoldst.tooltips;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class ToolTip {
    public static final int POSITION_ABOVE = 0;
    public static final int POSITION_BELOW = 1;
    public static final int POSITION_LEFT_TO = 3;
    public static final int POSITION_RIGHT_TO = 4;
    public static final int ALIGN_CENTER = 0;
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_RIGHT = 2;

    final Context context;
    final View anchor;
    final ViewGroup root;
    final CharSequence message;
    final int position;
    int backgroundColor = 0xff333333;
    int textAppearance;
    int gravity;
    int align = ALIGN_CENTER;

    ToolTip(Context context, View anchor, ViewGroup root, CharSequence message, int position) {
        this.context = context;
        this.anchor = anchor;
        this.root = root;
        this.message = message;
        this.position = position;
    }

    /** Sets the tooltip's fields; build() hands that tooltip out. */
    public static class Builder {
        final ToolTip tip;

        public Builder(Context context, View anchor, ViewGroup root, CharSequence message, int position) {
            tip = new ToolTip(context, anchor, root, message, position);
        }

        public Builder setBackgroundColor(int color) { tip.backgroundColor = color; return this; }

        public Builder setTextAppearance(int style) { tip.textAppearance = style; return this; }

        /** Text gravity inside the bubble: 0 centre, 1 left, 2 right. */
        public Builder setGravity(int gravity) { tip.gravity = gravity; return this; }

        /** Alignment along the anchor's side: ALIGN_CENTER, ALIGN_LEFT or ALIGN_RIGHT. */
        public Builder setAlign(int align) { tip.align = align; return this; }

        public ToolTip build() { return tip; }
    }
}
