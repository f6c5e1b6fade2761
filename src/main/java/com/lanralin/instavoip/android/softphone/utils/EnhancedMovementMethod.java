/*
 * Movement method that makes ClickableSpans in a TextView react to touch. Touch coordinates are
 * turned into a text offset, and the first span at that offset is highlighted on press and clicked
 * on release. Touches that hit no span, and all other actions, fall back to
 * ArrowKeyMovementMethod.
 */
package com.lanralin.instavoip.android.softphone.utils;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Use with a TextView so any http links can be clicked in the text of that view.
 * 
 */
public class EnhancedMovementMethod extends ArrowKeyMovementMethod {

    /**
     * Lazily creates one shared instance that is reused by every TextView that sets it.
     */
    public static MovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new EnhancedMovementMethod();

        return sInstance;
    }

    private static EnhancedMovementMethod sInstance;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        final int action = event.getAction();

        if (action == MotionEvent.ACTION_UP
            || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates. Example: x=50 with 10px total left
            // padding and scrollX 30 gives 50-10+30=70.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            final Layout layout = widget.getLayout();
            final int line = layout.getLineForVertical(y);
            // Maps the point to a line, then to a character offset on that line. A touch past the
            // end of a line maps to the nearest offset on it.
            final int off = layout.getOffsetForHorizontal(line, x);

            // Asking for spans over the empty range off..off returns the spans that cover that
            // character.
            final ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                final ClickableSpan linkSpan = link[0];

                if (action == MotionEvent.ACTION_UP)
                    linkSpan.onClick(widget);
                else if (action == MotionEvent.ACTION_DOWN)
                    Selection.setSelection(buffer,
                        buffer.getSpanStart(link[0]),
                        buffer.getSpanEnd(link[0])
                    );

                // Consuming the event stops the base class from also moving the cursor or
                // selection.
                return true;
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }
}
