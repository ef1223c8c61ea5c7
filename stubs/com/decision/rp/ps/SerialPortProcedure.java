package com.decision.rp.ps;

/**
 * Stand-in for the box's serial port procedure, which cannot be had here: it only counts
 * the resets, in {@link #resets}.
 */
public class SerialPortProcedure {

	public volatile int resets;

	public synchronized void reset() {
		resets++;
	}
}
