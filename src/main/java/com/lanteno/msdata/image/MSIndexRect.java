/*
 * Holds an immutable rectangle of integer retention-time and m/z bounds; the no-argument
 * constructor puts -1 in every bound. Counts are end minus start, so a rectangle from 10 to 25
 * spans 15 units, and equality and hashing both use all four bounds.
 */
package com.lanteno.msdata.image;

import java.io.Serializable;

public class MSIndexRect implements Serializable {

	/**
	 * Every bound is -1 here, so getRtCount and getMzCount both return 0.
	 */
	public MSIndexRect() {
		startRt = -1;
		endRt = -1;
		startMz = -1;
		endMz = -1;
	}

	public MSIndexRect(int startRt, int endRt, int startMz, int endMz) {
		this.startRt = startRt;
		this.endRt = endRt;
		this.startMz = startMz;
		this.endMz = endMz;
	}

	public final int startRt;
	public final int endRt;
	public final int startMz;
	public final int endMz;

	public int getRtStart() {
		return startRt;
	}

	public int getRtEnd() {
		return endRt;
	}
	
	public int getMzStart() {
		return startMz;
	}
	
	public int getMzEnd() {
		return endMz;
	}

	/**
	 * Plain subtraction with no ordering check: startRt 10, endRt 25 gives 15, and a reversed
	 * range gives a negative count.
	 */
	public int getRtCount() {
		return endRt - startRt;
	}
	
	public int getMzCount() {
		return endMz - startMz;
	}

	@Override
	public String toString() {
		return "MSIndexRect{" +
				"startRt=" + startRt +
				", endRt=" + endRt +
				", startMz=" + startMz +
				", endMz=" + endMz +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MSIndexRect that = (MSIndexRect) o;

		if (endMz != that.endMz) return false;
		if (endRt != that.endRt) return false;
		if (startMz != that.startMz) return false;
		if (startRt != that.startRt) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the same four fields that equals compares, so equal rectangles always hash alike.
		int result = startRt;
		result = 31 * result + endRt;
		result = 31 * result + startMz;
		result = 31 * result + endMz;
		return result;
	}
}
