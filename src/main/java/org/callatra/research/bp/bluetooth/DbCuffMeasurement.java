/*
 * A plain data holder for one blood pressure reading. It carries systolic, diastolic and pulse
 * values, an irregular-pulse flag, a manual-entry flag, and a timestamp paired with a time zone
 * string. It also links to a record through recordUuid and recordType. Each instance gets its own
 * random identifier when it is built.
 */
package org.callatra.research.bp.bluetooth;

import java.util.UUID;

public class DbCuffMeasurement {
    private String uuid;
    private long timestamp;
    private String tz;
    private String recordUuid;
    private String recordType;
    private int systolic;
    private int diastolic;
    private int pulse;
    private boolean irregularPulseDetected;
    private boolean isManual;

    /**
     * The identifier is a random UUID string made once per object; no setter or getter exposes it,
     * so it never changes after construction.
     */
    public DbCuffMeasurement() {
        this.uuid = UUID.randomUUID().toString();
    }

    public String getRecordUuid() {
        return recordUuid;
    }

    public void setRecordUuid(String recordUuid) {
        this.recordUuid = recordUuid;
    }

    public String getRecordType() {
        return recordType;
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The timestamp and zone are only set together, so the pair always comes from the same call;
     * neither value's unit or format is checked here.
     */
    public void setTimestamp(long timestamp, String tz) {
        this.timestamp = timestamp;
        this.tz = tz;
    }

    public int getSystolic() {
        return systolic;
    }

    public void setSystolic(int systolic) {
        this.systolic = systolic;
    }

    public int getDiastolic() {
        return diastolic;
    }

    public void setDiastolic(int diastolic) {
        this.diastolic = diastolic;
    }

    public int getPulse() {
        return pulse;
    }

    public void setPulse(int pulse) {
        this.pulse = pulse;
    }

    public boolean isIrregularPulseDetected() {
        return irregularPulseDetected;
    }

    public void setIrregularPulseDetected(boolean irregularPulseDetected) {
        this.irregularPulseDetected = irregularPulseDetected;
    }

    public boolean isManual() {
        return isManual;
    }

    public void setManual(boolean manual) {
        isManual = manual;
    }

    /**
     * A reading counts as invalid when diastolic equals systolic. A freshly built object has both
     * at 0, so it reports invalid until at least one of them is set.
     */
    public boolean isInvalid() {
        return diastolic == systolic;
    }

    /**
     * The uuid field is left out of this text, while every other field is printed in quotes.
     */
    @Override
    public String toString() {
        return "DbCuffMeasurement{" +
                "timestamp='" + timestamp + '\'' +
                ", tz='" + tz + '\'' +
                ", recordUuid='" + recordUuid + '\'' +
                ", recordType='" + recordType + '\'' +
                ", systolic='" + systolic + '\'' +
                ", diastolic='" + diastolic + '\'' +
                ", pulse='" + pulse + '\'' +
                ", irregularPulseDetected='" + irregularPulseDetected + '\'' +
                ", isManual='" + isManual + '\'' +
                '}';
    }
}
