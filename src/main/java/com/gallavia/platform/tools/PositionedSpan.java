/*
 * Holds a character style together with its start, end and flag values, so it can be stored and
 * later applied to any Spannable. setPositionedSpan passes these four values to Spannable.setSpan
 * in the order span, start, end, flag.
 */
package com.gallavia.platform.tools;

import android.text.Spannable;
import android.text.style.CharacterStyle;

/*
 * CharacterStyle (Span) holder. To easily get / set spans.
 */
public class PositionedSpan {
	int start;
	int end;
	CharacterStyle span;
	int flag;
	
	public int getStart() {
		return start;
	}
	
	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public CharacterStyle getSpan() {
		return span;
	}

	public void setSpan(CharacterStyle span) {
		this.span = span;
	}
	
	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	/*
	 * Constructor
	 */
	public PositionedSpan(CharacterStyle span, int start, int end, int flag) {
		this.start = start;
		this.end = end;
		this.span = span;
        this.flag = flag;
	}
	
	/*
	 * Set a positioned span into a spannable
	 */
	public static void setPositionedSpan(Spannable spannable, PositionedSpan positionedSpan) {
		// The Spannable applies its own range and flag rules when the span is set.
		spannable.setSpan(positionedSpan.getSpan(), positionedSpan.getStart(), positionedSpan.getEnd(), positionedSpan.getFlag());
	}
}
