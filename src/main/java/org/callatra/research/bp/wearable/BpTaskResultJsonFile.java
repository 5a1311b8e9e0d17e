/*
 * A package-private holder with no methods: a watch string, an error count, float metrics, and
 * integer sys, dia and hr.
 */
package org.callatra.research.bp.wearable;

class BpTaskResultJsonFile {
    String watch;
    int errors;

    float rmssd;
    float sqi0;
    float sqi1;
    float sqi2;
    float sqi3;
    float sqi4;
    float dur_succ;
    float dur;
    float rri_succ;
    float rri;
    float f0;
    float f1;
    float f2;
    float f3;

    int sys;
    int dia;
    int hr;
}
