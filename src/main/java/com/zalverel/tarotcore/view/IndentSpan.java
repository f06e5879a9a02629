/*
 * Text span that indents a paragraph's leading lines by a fixed pixel amount and draws nothing in
 * the margin.
 */
package com.zalverel.tarotcore.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

public class IndentSpan implements LeadingMarginSpan.LeadingMarginSpan2 {
	
	private int indent = 0, lineCount;
	
	public IndentSpan(int leadingLineCount, int leadingIndent){
		indent = leadingIndent;
		lineCount = leadingLineCount;
	}

	@Override
	public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir,
			int top, int baseline, int bottom, CharSequence text, int start,
			int end, boolean first, Layout layout) {
		
	}

	@Override
	public int getLeadingMargin(boolean first) {
		// first is true for the leading lines counted by getLeadingMarginLineCount, and only those
		// lines get the indent. For example, IndentSpan(2, 40) indents the first two lines by 40
		// px.
		return (first)?(indent):0;
	}

	@Override
	public int getLeadingMarginLineCount() {
		return lineCount;
	}

}
