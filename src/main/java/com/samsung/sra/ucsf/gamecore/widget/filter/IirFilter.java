/*
 * Direct-form IIR difference equation with seven feed-forward and seven feedback coefficients. It
 * keeps the last seven inputs and last six outputs in queues pre-filled with zeros, so the first
 * calls behave as if a zero signal came before. State is per instance, so each call must pass the
 * next sample of one signal in order.
 */
package com.samsung.sra.ucsf.gamecore.widget.filter;

import java.util.LinkedList;

public class IirFilter implements Filter {
	private final double[] denominator = {1, -5.04457, 10.69468, -12.21737, 7.94146, -2.78601, 0.41184};
	private final double[] numerator = {0.007168, 0, -0.021503, 0, 0.021503, 0, -0.007168};
	private final int order = denominator.length;

	private final LinkedList<Double> inputHistory = new LinkedList<>();
	private final LinkedList<Double> outputHistory = new LinkedList<>();

	public IirFilter() {
		for (int i = 0; i < order; i++) {
			inputHistory.addLast(0d);
			outputHistory.addLast(0d);
		}
		// The output history holds one sample less than the filter order.
		outputHistory.removeFirst();
	}

	@Override
	public double filter(double input) {
		double output = 0;
		inputHistory.addLast(input);
		if (inputHistory.size() > order) {
			inputHistory.removeFirst();
		}

		output = numerator[0] * inputHistory.get(order - 1);

		for (int i = 1; i < order; i++) {
			// output = b0*x[n] + sum of b[i]*x[n-i] - a[i]*y[n-i]; with six stored outputs, i=1
			// reads index 5 (the last output) and i=6 reads index 0.
			output = output + numerator[i] * inputHistory.get(order - 1 - i) - denominator[i] * outputHistory.get(order - 1 - i);
		}

		outputHistory.addLast(output);
		// Right after the add the queue holds seven, so this drops the oldest and keeps six.
		if (outputHistory.size() >= order) {
			outputHistory.removeFirst();
		}

		return output;
	}
}
