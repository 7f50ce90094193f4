/*
 * Turns the lift of a tap on a message text into one action. The touch point is mapped to a
 * character offset in the text layout. A plain clickable span at that offset handles the tap
 * itself, while a link, or no span, goes to the listener passed to create.
 */
package com.zalrebex.vauxtalk.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.vauxtalk.listeners.ViewActionListener;

/**
 * A tap on a message text: on a link the listener gets the link's URL instead of the system
 * opening it, elsewhere it gets null; both with the row's view and position.
 */
public class LinkClickMovementMethod extends LinkMovementMethod {
	private final View rootView;
	private final int position;
	private final ViewActionListener listener;

	private LinkClickMovementMethod(View rootView, int position, ViewActionListener listener) {
		this.rootView = rootView;
		this.position = position;
		this.listener = listener;
	}

	public static MovementMethod create(View rootView, int position, ViewActionListener listener) {
		return new LinkClickMovementMethod(rootView, position, listener);
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP) {
			// Answering true to DOWN keeps the gesture on this widget so that its UP arrives here;
			// other actions get the system link behaviour.
			return event.getAction() == MotionEvent.ACTION_DOWN || super.onTouchEvent(widget, buffer, event);
		}
		// Maps view coordinates to layout coordinates by removing the padding and adding the
		// scroll: x 120 with left padding 16 and no scroll gives 104.
		int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
		int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
		Layout layout = widget.getLayout();
		int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
		ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
		// Only the first span at the offset counts, and the UP is always consumed.
		if (spans.length > 0 && !(spans[0] instanceof URLSpan)) {
			spans[0].onClick(widget);
		} else {
			listener.onAction(rootView, spans.length > 0 ? ((URLSpan) spans[0]).getURL() : null, position);
		}
		return true;
	}
}
