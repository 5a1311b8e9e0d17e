// Stand-in for Samsung's stress algorithm library (com.samsung.android.algorithm.stress), which no
// registry serves: the calls bslibrary.BSSensor makes on its stress processor.
package com.samsung.android.algorithm.stress;

import java.util.ArrayList;

public interface StressManager {
    void setAge(int age);

    void initialize(ArrayList histograms, ArrayList counts, int index);

    int addRawSignal(int ppg, float accelX, float accelY, float accelZ);

    float getRRI();

    float getFinalStressValue();

    float getBaseline();

    Float[] getUpdateHistogram();

    int getStressConvergenceBeats();

    String getRRIVersion();

    String getStressVersion();
}
