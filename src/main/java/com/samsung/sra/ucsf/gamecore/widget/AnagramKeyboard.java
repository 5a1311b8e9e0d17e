package com.samsung.sra.ucsf.gamecore.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import com.samsung.sra.ucsf.gamecore.R;

/**
 * One key per letter of the anagram. A tap on a key inserts its letter and marks the key; a tap
 * on a marked key removes the letter again.
 */
public class AnagramKeyboard extends LinearLayout {

    private OnKeyListener listener;

    public AnagramKeyboard(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(OnKeyListener listener) {
        this.listener = listener;
    }

    public void setAnagram(String anagram) {
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (char letter : anagram.toCharArray()) {
            Button key = (Button) inflater.inflate(R.layout.view_anagram_key, this, false);
            key.setText(String.valueOf(letter));
            key.setOnClickListener(v -> {
                v.setSelected(!v.isSelected());
                if (listener != null) {
                    listener.onKey(letter, v.isSelected());
                }
            });
            addView(key);
        }
    }

    /**
     * Unmarks every key, without telling the listener.
     */
    public void reset() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(false);
        }
    }

    public interface OnKeyListener {
        void onKey(char key, boolean inserted);
    }
}
