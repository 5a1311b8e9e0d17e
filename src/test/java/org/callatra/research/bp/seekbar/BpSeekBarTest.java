/*
 * Builds a BpSeekBar over three numeric choices and checks three things: its range follows the
 * number of choices, a click reports the starting position to the listener, and a static tick mark
 * count survives measuring, laying out and drawing at the last position.
 */
package org.callatra.research.bp.seekbar;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.callatra.research.bp.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.model.Choice;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BpSeekBarTest {

    @Test
    public void slidesOverItsChoicesAndReportsTheFirstOnTouch() {
        // The AppTheme wrapper lets the view resolve the app's styled attributes when it is built.
        BpSeekBar seekBar = new BpSeekBar(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        List<Choice> choices = Arrays.asList(new Choice<>("60", 60), new Choice<>("61", 61), new Choice<>("62", 62));
        List<Integer> reported = new ArrayList<>();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                reported.add(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });

        seekBar.setChoices(choices);
        // Three choices give positions 0 to 2, so the maximum is the number of choices minus one,
        // and the bar starts on the first choice.
        assertEquals(2, seekBar.getMax());
        assertEquals(0, seekBar.getProgress());

        // Progress 0 fires no change of its own, so the first click reports it.
        reported.clear();
        seekBar.performClick();
        assertEquals(Arrays.asList(0), reported);

        // Two static tick marks over a range of 0 to 2, with the thumb moved to the last position
        // before drawing.
        seekBar.setStaticTickMarkCount(2);
        seekBar.setProgress(2);
        seekBar.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        seekBar.layout(0, 0, 300, 200);
        // Drawing on a 300 by 200 bitmap runs the tick mark painting; reading the progress
        // afterwards shows that drawing left the position at 2.
        seekBar.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
        assertEquals(2, seekBar.getProgress());
    }
}
