package my.download;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

/**
 * Status lines shown under a search: each message is added as a line, the oldest text is dropped
 * past maxLength characters, and clear empties and hides the view.
 */
class LogView {
	private final TextView view;
	private final int maxLength;
	private final StringBuilder text = new StringBuilder();
	private final ColorStateList normalColors;

	LogView(TextView view, int maxLength) {
		this.view = view;
		this.maxLength = maxLength;
		this.normalColors = view.getTextColors();
	}

	/** Adds a line; warn shows it in the warning colour. */
	void show(String message, boolean warn) {
		if (text.length() > 0) text.append('\n');
		text.append(message);
		if (text.length() > maxLength) text.delete(0, text.length() - maxLength);
		view.setText(text);
		if (warn) view.setTextColor(view.getResources().getColor(ColorResources.warn_text));
		else view.setTextColor(normalColors);
		view.setVisibility(View.VISIBLE);
	}

	void clear() {
		text.setLength(0);
		view.setText("");
		view.setTextColor(normalColors);
		view.setVisibility(View.GONE);
	}
}
