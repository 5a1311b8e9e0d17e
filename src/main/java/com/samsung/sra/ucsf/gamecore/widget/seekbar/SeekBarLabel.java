/*
 * A vertical label that puts a value text and a marker view over a given x, such as the one a seek
 * bar reports. The layout resource supplies both child views. setLabelAt centres the text on x but
 * keeps it within the padding, while the marker is centred on x without any limit.
 */
package com.samsung.sra.ucsf.gamecore.widget.seekbar;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;

public class SeekBarLabel extends LinearLayout {

	private View marker;
	private TextView valueText;

	public SeekBarLabel(Context context) {
		super(context);

		initView(context);
	}

	public SeekBarLabel(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		initView(context);
	}

	public SeekBarLabel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initView(context);
	}

	public void setLabelAt(String value, float x) {
		valueText.setText(value);
		// Zero specs are UNSPECIFIED, so the text reports its natural width for the new value
		// before any layout pass.
		valueText.measure(0, 0);

		float tx = x - valueText.getMeasuredWidth() / 2f;
		// With width 300, no padding and text 80 wide, x 20 gives -20 and is raised to 0, and x
		// 290 gives 250 and is lowered to 220.
		if (tx < getPaddingStart()) {
			tx = getPaddingStart();
		} else if (tx > getWidth() - valueText.getMeasuredWidth() - getPaddingEnd()){
			tx = getWidth() - valueText.getMeasuredWidth() - getPaddingEnd();
		}

		valueText.setX(tx);
		// Reads the marker's laid-out width, which is 0 before the first layout.
		marker.setX(x - marker.getWidth() / 2f);
	}

	private void initView(Context context) {
		View parent = LayoutInflater.from(context).inflate(R.layout.view_seek_bar_label, this);
		setOrientation(VERTICAL);

		valueText = (TextView) parent.findViewById(R.id.view_seek_bar_label_text);
		marker = parent.findViewById(R.id.view_seek_bar_label_summit);
	}

}
