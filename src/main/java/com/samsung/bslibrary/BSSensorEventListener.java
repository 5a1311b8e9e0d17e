/*
 * Callback receiving each BSSensorEvent that BSSensor builds from a BP reading.
 */
package com.samsung.bslibrary;

public interface BSSensorEventListener {
    void onBSSensorChanged(BSSensorEvent bsSensorEvent);
}
