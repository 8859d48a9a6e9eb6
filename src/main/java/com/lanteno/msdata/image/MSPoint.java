/*
 * Holds one mutable retention-time and m/z integer position.
 */
package com.lanteno.msdata.image;

public class MSPoint {
	public MSPoint(int rt, int mz) {
		this.rt = rt;
		this.mz = mz;
	}

	public int rt;
	public int mz;
}
