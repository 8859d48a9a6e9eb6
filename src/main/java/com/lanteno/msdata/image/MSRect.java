/*
 * Holds an immutable retention-time by m/z rectangle of integer bounds, which MSPeak keeps as the
 * region its peak was found in. The no-argument default puts -1 in all four bounds, which
 * isWholeRange reads as the whole range; widths are end minus start, so that default has widths of
 * 0. Equality and hashing use all four bounds, so equal rectangles work as the same map key.
 */
package com.lanteno.msdata.image;

import java.io.Serializable;

public class MSRect implements Serializable {

	public MSRect() {
		this(-1, -1, -1, -1);
	}

	public MSRect(int startRt, int endRt, int startMz, int endMz) {
		this.startRt = startRt;
		this.endRt = endRt;
		this.startMz = startMz;
		this.endMz = endMz;
	}

	public final int startRt;
	public final int endRt;
	public final int startMz;
	public final int endMz;

	public int getStartRt() {
		return startRt;
	}

	public int getEndRt() {
		return endRt;
	}

	public int getStartMz() {
		return startMz;
	}

	public int getEndMz() {
		return endMz;
	}

	public int getRtWidth() {
		return endRt - startRt;
	}

	/**
	 * The difference is computed as an int and only then widened to double.
	 */
	public double getMzWidth() {
		return endMz - startMz;
	}

	@Override
	public String toString() {
		return "[" + startRt + ", " + endRt + ", " + startMz + ", " + endMz + "]";
	}

	/**
	 * True only for the all -1 sentinel that the no-argument constructor builds.
	 */
	public boolean isWholeRange() {
		return startRt == -1 && endRt == -1 && startMz == -1 && endMz == -1;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MSRect msRect = (MSRect) o;

		if (endMz != msRect.endMz) return false;
		if (endRt != msRect.endRt) return false;
		if (startMz != msRect.startMz) return false;
		if (startRt != msRect.startRt) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Combines the four bounds with the multiplier 31, in the same fields equals checks.
		int result = startRt;
		result = 31 * result + endRt;
		result = 31 * result + startMz;
		result = 31 * result + endMz;
		return result;
	}
}
