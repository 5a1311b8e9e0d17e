package com.samsung.bslibrary;

/**
 * Forwards BSSensorEvents to the user listener of the BSSensor it was created for.
 */
class SensorForwarder implements BSSensorEventListener {
    final BSSensor sensor;
    SensorForwarder(BSSensor s) {
        sensor = s;
    }
    @Override
    public void onBSSensorChanged(BSSensorEvent event) {
        // userListener is read on every event, so replacing it later takes effect immediately.
        sensor.userListener.onBSSensorChanged(event);
    }
}
