// Stand-in for Samsung's stress algorithm (StressProcessor), which no registry serves. The vendor
// algorithm is not rebuilt: this one finds heart beats as upward crossings of the PPG signal's
// running mean, at most one every 300 ms, and gives the interval between two beats (RRI, in ms,
// at the 100 samples a second that bplibrary.BPSensor asks of the PPG sensor). It computes no
// stress score: the score, the baseline and the beats it needs are 0, and the histogram is the
// one it was initialized with.
package com.samsung.android.algorithm.stress;

import java.util.ArrayList;

public class StressProcessor implements StressManager {
    private static final int SAMPLE_MS = 10;
    private static final int MIN_BEAT_SAMPLES = 30;
    private static final int MEAN_WINDOW = 50;

    private int samples = 0;
    private int lastBeat = -1;
    private int intervals = 0;
    private float mean = Float.NaN;
    private boolean above = false;
    private float rri = 0;
    private Float[] histogram = new Float[0];

    public StressProcessor(int maxRange, String sensorName) {
    }

    @Override
    public void setAge(int age) {
    }

    @Override
    public void initialize(ArrayList histograms, ArrayList counts, int index) {
        samples = 0;
        lastBeat = -1;
        intervals = 0;
        mean = Float.NaN;
        above = false;
        if (histograms.size() > index) {
            histogram = (Float[]) histograms.get(index);
        }
    }

    @Override
    public int addRawSignal(int ppg, float accelX, float accelY, float accelZ) {
        samples++;
        rri = 0;
        mean = Float.isNaN(mean) ? ppg : mean + (ppg - mean) / MEAN_WINDOW;
        boolean nowAbove = ppg > mean;
        if (nowAbove && !above && (lastBeat < 0 || samples - lastBeat >= MIN_BEAT_SAMPLES)) {
            if (lastBeat >= 0) {
                rri = (samples - lastBeat) * SAMPLE_MS;
                intervals++;
            }
            lastBeat = samples;
        }
        above = nowAbove;
        return intervals;
    }

    @Override
    public float getRRI() {
        return rri;
    }

    @Override
    public float getFinalStressValue() {
        return 0;
    }

    @Override
    public float getBaseline() {
        return 0;
    }

    @Override
    public Float[] getUpdateHistogram() {
        return histogram;
    }

    @Override
    public int getStressConvergenceBeats() {
        return 0;
    }

    @Override
    public String getRRIVersion() {
        return "stand-in";
    }

    @Override
    public String getStressVersion() {
        return "stand-in";
    }
}
