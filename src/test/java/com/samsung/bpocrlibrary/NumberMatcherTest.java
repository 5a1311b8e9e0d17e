/*
 * Builds digit readings the way the native OCR callback receives them, runs them through
 * NumberMatcher's parse and filter, and checks which numbers survive and whether two frames match.
 * Every test goes through the single read helper, which lays out the boxes, fills a JavaCallBack,
 * parses with a scale of 1.0 on both axes and filters against one target.
 */
package com.samsung.bpocrlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sec.ocr7segment.JavaCallBack;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

/** Digit readings as the native OCR hands them over, matched as BPCameraReader matches them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NumberMatcherTest {

    /**
     * Closes a number in the digit arrays; the tests use -50 inside a group as its dot.
     */
    private static final int END = -100;

    /** Fills the callback the way the native side does; each digit box is given by its height. */
    private static ArrayList read(int[] digits, float[] reliabilities, int[] heights) {
        // Boxes sit side by side, 10 apart and 8 wide, all with top 100, so a box's height is
        // exactly heights[i]; a height of 20 against 40 makes that number visibly shorter.
        int n = digits.length;
        int[] left = new int[n], top = new int[n], right = new int[n], bottom = new int[n];
        for (int i = 0; i < n; i++) {
            left[i] = i * 10;
            top[i] = 100;
            right[i] = i * 10 + 8;
            bottom[i] = 100 + heights[i];
        }
        JavaCallBack callBack = new JavaCallBack();
        callBack.setNumberArray(digits, n);
        callBack.setReliabilityArray(reliabilities, n);
        callBack.setPositionArray(left, top, right, bottom, n);
        ArrayList numbers = NumberMatcher.RecognizedNumber.parse(callBack.Recognized_Number,
                callBack.Recognized_Reliability, callBack.Recognized_Position_Left,
                callBack.Recognized_Position_Top, callBack.Recognized_Position_Right,
                callBack.Recognized_Position_Bottom, 1.0, 1.0);
        ArrayList targets = new ArrayList();
        targets.add(new NumberMatcher.TargetNumber(false, 0.0f, 300.0f));
        // The tests get at most three numbers back from this call.
        return NumberMatcher.filter(numbers, 2, 3, targets);
    }

    private static ArrayList<String> texts(ArrayList numbers) {
        ArrayList<String> texts = new ArrayList<>();
        for (Object number : numbers) {
            texts.add(((NumberMatcher.RecognizedNumber) number).numberStr);
        }
        return texts;
    }

    private static float[] reliable(int n) {
        float[] values = new float[n];
        Arrays.fill(values, 0.9f);
        return values;
    }

    private static int[] heights(int n, int height) {
        int[] values = new int[n];
        Arrays.fill(values, height);
        return values;
    }

    @Test
    public void readsSystolicDiastolicAndPulseAndMatchesTheNextFrame() {
        int[] digits = {1, 2, 8, END, 8, 4, END, 7, 1, END};
        ArrayList<String> first = texts(read(digits, reliable(digits.length), heights(digits.length, 40)));
        // Three closed groups: 1,2,8 gives "128", then 8,4 gives "84" and 7,1 gives "71".
        assertEquals(Arrays.asList("128", "84", "71"), first);

        ArrayList<String> next = texts(read(digits, reliable(digits.length), heights(digits.length, 40)));
        assertTrue(NumberMatcher.match(next, first));
        // The same layout with the last systolic digit changed to 9 reads "129", which does not
        // match the earlier frame.
        assertFalse(NumberMatcher.match(texts(read(new int[]{1, 2, 9, END, 8, 4, END, 7, 1, END},
                reliable(digits.length), heights(digits.length, 40))), first));
    }

    @Test
    public void rejectsReadingsOutOfRangeRealOrTrailingDot() {
        // 350 is past the cuff's range, 8.5 is not an integer, "12." ends in a dot, 7 is under 10,
        // and digits after the last terminator are never closed.
        int[] digits = {3, 5, 0, END, 1, 2, 0, END, 8, -50, 5, END, 1, 2, -50, END, 7, END, 8, 0, END, 9, 9};
        ArrayList<String> numbers = texts(read(digits, reliable(digits.length), heights(digits.length, 40)));
        // Only "120" and "80" remain, in the order they were read.
        assertEquals(Arrays.asList("120", "80"), numbers);
    }

    @Test
    public void cutsTheWeakestAndDropsASmallShortNumber() {
        // Four numbers: the short, less reliable "99" is cut to keep three.
        int[] digits = {1, 3, 0, END, 9, 9, END, 8, 5, END, 6, 0, END};
        float[] reliabilities = reliable(digits.length);
        // Indices 4 and 5 are the two 9s of "99".
        reliabilities[4] = reliabilities[5] = 0.5f;
        int[] boxes = heights(digits.length, 40);
        boxes[4] = boxes[5] = 20;
        assertEquals(Arrays.asList("130", "85", "60"), texts(read(digits, reliabilities, boxes)));

        // Three numbers where the smallest, 12, also has the clearly shortest box: it is dropped.
        digits = new int[]{1, 3, 0, END, 8, 5, END, 1, 2, END};
        boxes = heights(digits.length, 40);
        // Indices 7 and 8 are the two digits of "12".
        boxes[7] = boxes[8] = 20;
        assertEquals(Arrays.asList("130", "85"), texts(read(digits, reliable(digits.length), boxes)));
    }
}
