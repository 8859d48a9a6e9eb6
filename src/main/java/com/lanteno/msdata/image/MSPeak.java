/*
 * Records one detected peak: its centroid in retention time and m/z, the MSRect it was found in,
 * fit errors, correlations, intensity and display flags. The other three constructors each call
 * the seven-argument one first and then add an rt maximum, the two correlations, or both. Values
 * not passed keep their field defaults: correlations stay -1 and rtMax stays 0. getRtScore reads
 * rtMax together with the rectangle's rt bounds, and all fields are public and mutable after
 * construction.
 */
package com.lanteno.msdata.image;

import java.io.Serializable;

public class MSPeak implements Serializable {

	public MSPeak(int rtCentroid, int mzCentroid, MSRect msRect, float rtError, float mzError, float intensity, boolean isFirst) {
		this.rtCentroid = rtCentroid;
		this.mzCentroid = mzCentroid;
		this.msRect = msRect;
		this.rtError = rtError;
		this.mzError = mzError;
		this.intensity = intensity;
		this.isFirst = isFirst;
		// A zero intensity hides the peak only at construction; setIntensity later leaves
		// isVisible unchanged.
		if(intensity == 0) isVisible = false;
	}

	public MSPeak(int rtCentroid, int rtMax, int mzCentroid, MSRect msRect, float rtError, float mzError, float rtCorrelation, float mzCorrelation, float intensity, boolean isFirst) {
		this(rtCentroid, mzCentroid, msRect, rtError, mzError, intensity, isFirst);
		this.rtMax = rtMax;
		this.rtCorrelation = rtCorrelation;
		this.mzCorrelation = mzCorrelation;
	}
	
	public MSPeak(int rtCentroid, int rtMax, int mzCentroid, MSRect msRect, float rtError, float mzError, float intensity, boolean isFirst) {
		this(rtCentroid, mzCentroid, msRect, rtError, mzError, intensity, isFirst);
		this.rtMax = rtMax;
	}

	public MSPeak(int rtCentroid, int mzCentroid, MSRect msRect, float rtError, float mzError, float rtCorrelation, float mzCorrelation, float intensity, boolean isFirst) {
		this(rtCentroid, mzCentroid, msRect, rtError, mzError, intensity, isFirst);
		this.rtCorrelation = rtCorrelation;
		this.mzCorrelation = mzCorrelation;
	}

	public int getRtCentroid() {
		return rtCentroid;
	}

	public void setRtCentroid(int rtCentroid) {
		this.rtCentroid = rtCentroid;
	}
	
	public int getMzCentroid() {
		return mzCentroid;
	}

	public void setMzCentroid(int mzCentroid) {
		this.mzCentroid = mzCentroid;
	}

	public MSRect getMsRect() {
		return msRect;
	}

	public void setMsRect(MSRect msRect) {
		this.msRect = msRect;
	}

	public float getRtCorrelation() {
		return rtCorrelation;
	}

	public void setRtCorrelation(float rtCorr) {
		this.rtCorrelation = rtCorr;
	}

	public float getMzCorrelation() {
		return mzCorrelation;
	}

	public void setMzCorrelation(float scorr) {
		this.mzCorrelation = scorr;
	}

	public float getMzError() {
		return mzError;
	}

	public void setMzError(float mzError) {
		this.mzError = mzError;
	}

	public float getRtError() {
		return rtError;
	}

	public void setRtError(float rtError) {
		this.rtError = rtError;
	}
	
	public float getIntensity() {
		return intensity;
	}
	
	public void setIntensity(float intensity) {
		this.intensity = intensity;
	}

	public boolean isFirst() {
		return isFirst;
	}

	public void setFirst(boolean isFirst) {
		this.isFirst = isFirst;
	}
	
	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	/**
	 * Scores how near the centroid lies to the rt maximum as 100 times one minus their distance
	 * over the rectangle's rt width. Example: centroid 12, max 10, rect rt 0 to 20 gives 100 * (1
	 * - 2/20) = 90. An rtMax of 0 counts as unset and scores 0. The float result is truncated
	 * toward zero before the byte cast.
	 */
	public byte getRtScore(){
		if(rtMax!=0)
			return (byte)(100*(1 - ((float)Math.abs(rtCentroid - rtMax)/(float)(msRect.endRt - msRect.startRt))));
		else
			return (byte)0;
	}

	public int rtCentroid = 0;
	/**
	 * Zero means no maximum was supplied; getRtScore relies on this value.
	 */
	public int rtMax = 0;
	public int mzCentroid = 0;
	public MSRect msRect;
	/**
	 * -1 marks a correlation that no constructor or setter has filled in.
	 */
	public float rtCorrelation = -1.0f;
	public float mzCorrelation = -1.0f;
	public float mzError = 0.0f;
	public float rtError = 0.0f;
	public float intensity = 0.0f;
	public boolean isFirst = false;
	public boolean isVisible = true;
}
