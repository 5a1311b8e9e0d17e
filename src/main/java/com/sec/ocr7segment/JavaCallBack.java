/*
 * Holds result arrays that an instance carries once it is passed to SSOCR_JNI.doSSOCR: numbers,
 * reliabilities, and left/top/right/bottom boxes for recognized entries and for glint entries.
 * Each setter copies the first numRows elements of its inputs into new arrays, so later changes to
 * the caller's arrays do not reach these fields. Each setter stores null when numRows is zero or
 * negative. The setters are independent, so nothing forces the groups to share one count.
 */
package com.sec.ocr7segment;

public class JavaCallBack {
    public int[] Recognized_Number;
    public int[] Recognized_Position_Top;
    public int[] Recognized_Position_Bottom;
    public int[] Recognized_Position_Left;
    public int[] Recognized_Position_Right;
    public float[] Recognized_Reliability;

    public int[] Glint_Position_Top;
    public int[] Glint_Position_Bottom;
    public int[] Glint_Position_Left;
    public int[] Glint_Position_Right;

    public void setNumberArray(int[] resultnumbers, int numRows) {
        if (numRows <= 0) {
            this.Recognized_Number = null;
        } else {
            // Throws ArrayIndexOutOfBoundsException if resultnumbers has fewer than numRows
            // elements, and ignores any extra ones; for example, numRows 2 with {7, 3, 9} stores
            // {7, 3}.
            this.Recognized_Number = new int[numRows];
            for (int r = 0; r < this.Recognized_Number.length; r++) {
                this.Recognized_Number[r] = resultnumbers[r];
            }
        }
    }

    public void setGlintPositionArray(int[] glint_px_left, int[] glint_px_top, int[] glint_px_right, int[] glint_px_bottom, int numRows) {
        if (numRows <= 0) {
            this.Glint_Position_Left = null;
            this.Glint_Position_Top = null;
            this.Glint_Position_Right = null;
            this.Glint_Position_Bottom = null;
        } else {
            this.Glint_Position_Left = new int[numRows];
            this.Glint_Position_Top = new int[numRows];
            this.Glint_Position_Right = new int[numRows];
            this.Glint_Position_Bottom = new int[numRows];
            // The loop is bounded by the left array's length, which equals numRows for all four
            // arrays, so index r describes one box across every array; each input must hold at
            // least numRows elements.
            for (int r = 0; r < this.Glint_Position_Left.length; r++) {
                this.Glint_Position_Left[r] = glint_px_left[r];
                this.Glint_Position_Top[r] = glint_px_top[r];
                this.Glint_Position_Right[r] = glint_px_right[r];
                this.Glint_Position_Bottom[r] = glint_px_bottom[r];
            }
        }
    }

    public void setPositionArray(int[] position_left, int[] position_top, int[] position_right, int[] position_bottom, int numRows) {
        if (numRows <= 0) {
            this.Recognized_Position_Left = null;
            this.Recognized_Position_Top = null;
            this.Recognized_Position_Right = null;
            this.Recognized_Position_Bottom = null;
        } else {
            this.Recognized_Position_Left = new int[numRows];
            this.Recognized_Position_Top = new int[numRows];
            this.Recognized_Position_Right = new int[numRows];
            this.Recognized_Position_Bottom = new int[numRows];
            // As in the glint copy, entry r of the four arrays forms one box.
            for (int r = 0; r < this.Recognized_Position_Left.length; r++) {
                this.Recognized_Position_Left[r] = position_left[r];
                this.Recognized_Position_Top[r] = position_top[r];
                this.Recognized_Position_Right[r] = position_right[r];
                this.Recognized_Position_Bottom[r] = position_bottom[r];
            }
        }
    }

    public void setReliabilityArray(float[] resultReliability, int numRows) {
        if (numRows <= 0) {
            this.Recognized_Reliability = null;
        } else {
            this.Recognized_Reliability = new float[numRows];
            for (int r = 0; r < this.Recognized_Reliability.length; r++) {
                this.Recognized_Reliability[r] = resultReliability[r];
            }
        }
    }
}
