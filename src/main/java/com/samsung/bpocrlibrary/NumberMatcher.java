/*
 * Turns a digit recognizer's per-character output into numbers, then prunes them and compares
 * results between frames. parse groups codes into numbers, each with a value, its text, a screen
 * bound and a blended reliability. filter drops numbers outside every target range, cuts the list
 * to a maximum size by weakest score, and may drop one small stray integer. match checks whether
 * two lists of number strings agree position by position. filter edits and returns the list it is
 * given.
 */
package com.samsung.bpocrlibrary;

import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;

public class NumberMatcher {

    private static final String TAG = "BPOCR_NumberMatcher";
    protected static final String DECIMAL_SEPARATOR = ".";

    /**
     * Accepted range for one kind of number: a match needs the same integer or real kind and a
     * value within minNumber..maxNumber inclusive.
     */
    protected static class TargetNumber {

        final boolean realRequired;
        final float minNumber;
        final float maxNumber;

        protected TargetNumber(final boolean requireReal, final float from, final float end) {
            realRequired = requireReal;
            minNumber = from;
            maxNumber = end;
        }

        protected boolean match(boolean realNumber, float number) {
            if (realNumber == realRequired) {
                if (minNumber <= number && number <= maxNumber) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * One number read from a frame, with its parsed value, its text, its bound in unscaled
     * coordinates and a reliability blended over its characters.
     */
    protected static class RecognizedNumber {

        protected final boolean realNumber;
        protected final float number;
        protected final String numberStr;
        protected final Rect bound;
        protected final float reliability;

        private RecognizedNumber(final boolean realNumber, final float number, final String numberStr, final float reliability, final Rect bound) {
            this.realNumber = realNumber;
            this.number = number;
            this.numberStr = numberStr;
            this.reliability = reliability;
            this.bound = bound;
        }

        /**
         * contents holds one code per character: -100 ends a number, -50 is a decimal point and
         * any other value is appended as its decimal text; the reliability and bound arrays share
         * its indexing. For example {1, 2, -50, 5, -100} yields 12.5 as a real number. Digits
         * still in the buffer when the array ends have no closing -100 and are not emitted.
         */
        protected static ArrayList parse(int[] contents, float[] reliabilities, int[] tops, int[] lefts, int[] bottoms, int[] rights, double scalex, double scaley) {
            ArrayList recognizedNumbers = new ArrayList();

            if (contents == null || contents.length <= 0) {
                return recognizedNumbers;
            }

            StringBuffer buffer = new StringBuffer();
            float tempreliability = 0.0f;
            int index = 0;
            int startindex = 0;
            boolean realNumber = false;
            // Code that closes a number; repeated -100 codes with an empty buffer are skipped.
            int line = -100;
            Rect boundTmp;
            for (int content : contents) {
                if (content == line && buffer.length() > 0) {

                    // The bound stays at -1 on every side when any coordinate array is too short
                    // for this number.
                    boundTmp = new Rect(-1, -1, -1, -1);
                    int endindex = index - 1;

                    if (tops.length > endindex &&
                            lefts.length > endindex &&
                            bottoms.length > endindex &&
                            rights.length > endindex) {
                        // The start edges come from the first character and the end edges from the
                        // last, each divided by the scale to undo image scaling.
                        boundTmp.left = (int) (lefts[startindex] / scalex);
                        boundTmp.top = (int) (tops[startindex] / scaley);
                        boundTmp.right = (int) (rights[endindex] / scalex);
                        boundTmp.bottom = (int) (bottoms[endindex] / scaley);
                    }

                    String number = buffer.toString();
                    // Unparsable text keeps -1 and is therefore rejected by the check below.
                    float num = -1;

                    try {
                        num = Float.parseFloat(number);
                    } catch (NumberFormatException e) {
                    }

                    // Values under 10 and text ending in a point are only logged, not kept.
                    if ((num < 10) || number.endsWith(".")) {

                        Log.d(TAG, String.format("[Parse] - number: %s, reliability: %f, bond: %s",
                                number,
                                tempreliability,
                                boundTmp.toString()));
                    } else {
                        recognizedNumbers.add(new RecognizedNumber(realNumber, num, number, tempreliability, boundTmp));

                        Log.d(TAG, String.format("[Parse] + number: %s, %s, %f, %b, reliability: %f, bound: %s",
                                content,
                                number,
                                num,
                                realNumber,
                                tempreliability,
                                boundTmp.toString()));
                    }
                    buffer = new StringBuffer();
                    // The next number starts after the -100 code.
                    startindex = index + 1;
                    realNumber = false;
                    tempreliability = 0.0f;
                } else if (content != line) {
                    if (buffer.length() == 0) {
                        startindex = index;
                    }
                    if (content == -50) {
                        buffer.append(".");
                        realNumber = true;
                    } else {
                        buffer.append(content);
                    }
                    // Each new reliability is added and the sum is halved once earlier characters
                    // count, giving a running blend weighted toward later characters: 0.8, 0.6,
                    // 1.0 gives 0.8, then 0.7, then 0.85.
                    if (reliabilities.length > index) {
                        tempreliability += reliabilities[index];

                        if (tempreliability > reliabilities[index]) {
                            tempreliability /= 2;
                        }
                    }
                }
                index++;
            }
            return recognizedNumbers;
        }
    }

    /**
     * Works in place on recognizedNumbers and returns the same list. A null or empty targetNumbers
     * skips the range check, a maxNumber of zero or less skips the cut, and a minNumber_predict of
     * zero or less skips the stray-integer stage.
     */
    protected static ArrayList filter(final ArrayList recognizedNumbers, final int minNumber_predict, final int maxNumber, final ArrayList targetNumbers) {
        if (targetNumbers != null && targetNumbers.size() > 0) {

            // Walks backward so that removing an entry does not shift the ones still to visit.
            for (int i = recognizedNumbers.size() - 1; i >= 0; i--) {
                RecognizedNumber number = (RecognizedNumber) recognizedNumbers.get(i);
                boolean bDigit = false;

                int size = targetNumbers.size();
                for (int j = 0; j < size; j++) {

                    bDigit = ((TargetNumber) targetNumbers.get(j)).match(number.realNumber, number.number);
                    if (bDigit) {
                        break;
                    }
                }

                if (!bDigit) {
                    recognizedNumbers.remove(i);
                    Log.d(TAG, String.format("[Filter] - number: %s, reliability: %f", number.numberStr, number.reliability));
                }
            }
        }

        if (maxNumber > 0) {
            // Each pass removes the entry with the lowest score, height times reliability, and
            // ties go to the later entry. Heights within 10% count as equal, so e.g. heights 40
            // and 42 compare reliability alone, while heights 20 and 40 with reliabilities 0.9 and
            // 0.5 score 18 and 20, removing the first.
            while (recognizedNumbers.size() > maxNumber) {
                int index_min = 0;
                for (int i = 1; i < recognizedNumbers.size(); i++) {
                    RecognizedNumber numberi = (RecognizedNumber) recognizedNumbers.get(index_min);
                    RecognizedNumber number = (RecognizedNumber) recognizedNumbers.get(i);

                    double reliabilityi = Math.abs(numberi.bound.bottom - numberi.bound.top);
                    double reliability = Math.abs(number.bound.bottom - number.bound.top);

                    double ratio;
                    if (reliabilityi > reliability) {
                        ratio = reliability / reliabilityi;
                    } else {
                        ratio = reliabilityi / reliability;
                    }

                    // Heights within 10% of each other are treated as equal
                    if (ratio > 0.9) {
                        reliabilityi = 1.0f;
                        reliability = 1.0f;
                    }
                    reliabilityi *= numberi.reliability;
                    reliability *= number.reliability;

                    if (reliabilityi < reliability) {
                        continue;
                    }
                    index_min = i;
                }

                RecognizedNumber numberi = (RecognizedNumber) recognizedNumbers.remove(index_min);
                Log.d(TAG, String.format("[Cut] - number: %s, reliability: %f", numberi.numberStr, numberi.reliability));
            }
        }

        if (minNumber_predict > 0) {
            // Runs only when more numbers remain than minNumber_predict. The smallest value and
            // the shortest bound are both found scanning from the end, and a bound only counts as
            // shorter when it is below 90% of the current one. If both point at the same entry and
            // it is an integer under 15, it is removed; e.g. with minNumber_predict 2, values 120,
            // 80, 12 with heights 50, 48, 30 drop 12.
            if (recognizedNumbers.size() > minNumber_predict) {
                int index_min_number = recognizedNumbers.size() - 1;
                float number_min = ((RecognizedNumber) recognizedNumbers.get(index_min_number)).number;
                for (int i = index_min_number - 1; i >= 0; i--) {
                    if (((RecognizedNumber) recognizedNumbers.get(i)).number < number_min) {
                        number_min = ((RecognizedNumber) recognizedNumbers.get(i)).number;
                        index_min_number = i;
                    }
                }

                float value_min = Math.abs(((RecognizedNumber) recognizedNumbers.get(recognizedNumbers.size() - 1)).bound.bottom - ((RecognizedNumber) recognizedNumbers.get(recognizedNumbers.size() - 1)).bound.top);
                int index_min_bound = recognizedNumbers.size() - 1;
                for (int i = recognizedNumbers.size() - 2; i >= 0; i--) {
                    float value = Math.abs(((RecognizedNumber) recognizedNumbers.get(i)).bound.bottom - ((RecognizedNumber) recognizedNumbers.get(i)).bound.top);
                    if (value < value_min * 0.9) {
                        index_min_bound = i;
                        value_min = value;
                    }
                }

                if (index_min_number == index_min_bound) {
                    RecognizedNumber numberi = (RecognizedNumber) recognizedNumbers.get(index_min_number);
                    if (!numberi.realNumber && numberi.number < 15) {
                        recognizedNumbers.remove(index_min_number);
                        Log.d(TAG, String.format("[Filter&Cut] - number: %s, reliability: %f", numberi.numberStr, numberi.reliability));
                    }
                }
            }
        }

        return recognizedNumbers;
    }

    /**
     * True only when both lists are non-null, numbers is non-empty, the sizes are equal and every
     * element equals its counterpart; elements must be Strings or the casts fail.
     */
    protected static boolean match(final ArrayList numbers, final ArrayList last_numbers) {
        if (numbers != null && last_numbers != null && numbers.size() > 0) {
            if (last_numbers.size() == numbers.size()) {
                for (int i = 0; i < numbers.size(); i++) {
                    Log.d(TAG, "Number match current : " + (String) numbers.get(i) + " last : " + (String) last_numbers.get(i));
                    if (!((String) last_numbers.get(i)).equals((String) numbers.get(i))) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }
}
