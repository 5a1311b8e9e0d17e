/*
 * One sample in, one filtered sample out, per call.
 */
package com.samsung.sra.ucsf.gamecore.widget.filter;

public interface Filter {
	double filter(double value);
}
