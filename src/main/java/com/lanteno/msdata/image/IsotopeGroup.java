/*
 * Groups centroided peaks spaced one isotope step apart into an isotope envelope of a fixed
 * charge, and scores that envelope against a three-row theoretical peptide isotope distribution.
 * addPeakToLeft and addPeakToRight accept a peak only if its intensity ratio to the current end
 * peak stays under the steepest theoretical step times a charge-dependent tolerance. Reaching one
 * peak with a positive charge builds the theoretical table and those step limits from that peak's
 * m/z. matchToTheoretical then trims the envelope to one apex, tries shifts against the theory,
 * aligns and trims the peaks, and recomputes correlation. If isGood then rejects the group, it
 * collapses to a single peak with charge 0; the peaks list, correlation and distributionIndex are
 * shared state that each step reads and rewrites in place.
 */
package com.lanteno.msdata.image;

import com.lanteno.common.constant.MSConstants;
import com.lanteno.common.utils.Coercion;
import com.lanteno.common.utils.arraylist.FloatArray;
import com.lanteno.computations.api.Regression;
import com.lanteno.computations.api.SimpleMath;
import com.lanteno.msdata.utils.CentroidUtils;
import com.lanteno.msdata.utils.isotopedistribution.IsotopicDistribution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;

public class IsotopeGroup implements Serializable {

	public static final boolean USE_CHI_SQUARE = false;

	int ID;

	int startFeatureID = 0;

	/**
	 * Ordered from lowest to highest m/z: left insertions go to index 0 and getNextPeak(true)
	 * steps down from index 0, so getMonoIsotopicMz and getMass treat index 0 as the monoisotopic
	 * peak.
	 */
	ArrayList<MSPeak> peaks = new ArrayList<MSPeak>(10);

	/**
	 * Zero means no charge is assigned: getStepSize then returns 0, isGood always fails, and no
	 * theoretical table is built on the first add.
	 */
	byte charge = 0;

	/**
	 * Three rows; matchToTheoretical fits row 1 as the expected pattern and uses rows 0 and 2 only
	 * for its error widths, while matchToTheoreticalOld and getMaxIntensityDrop* scan all three.
	 */
	public float[][] theoreticalDistribution = null;

	/**
	 * Largest neighbour ratio on the rising and falling side of the theoretical apex; both stay 0
	 * until setTheoreticalDistribution runs, and while they are 0 validateIntensityDrop rejects
	 * every peak after the first.
	 */
	double maxIntensityDropLeft, maxIntensityDropRight;

	/**
	 * Starts at -1 so that any real score replaces it in matchToTheoreticalOld, which keeps only
	 * improvements.
	 */
	double correlation = -1.0;

	double distance = Double.MAX_VALUE;

	/**
	 * Row of theoreticalDistribution that recomputeCorrelation and cleanRightPeaks compare
	 * against.
	 */
	byte distributionIndex = 1;

	int scanIndex = -1;

	/**
	 * The charge is narrowed to a byte, so values above 127 wrap.
	 */
	public IsotopeGroup(int ID, int charge) {
		this.ID = ID;
		this.charge = (byte) charge;
	}

	/**
	 * The mass comes from the current peak 0, and the two drop limits read the new table, so the
	 * table must be filled before they are computed.
	 */
	public void setTheoreticalDistribution() {
		double mass = getMass();
		theoreticalDistribution = IsotopicDistribution.getPeptideDistributionWrapper(mass, true, true, true);
		maxIntensityDropLeft = getMaxIntensityDropLeft();
		maxIntensityDropRight = getMaxIntensityDropRight();
	}

	/**
	 * Thresholds tighten as the charge rises: a correlation of 0.8 passes for charge 2 but fails
	 * for charge 3, and charges above 3 also need at least two peaks.
	 */
	public boolean isGood() {
		if (charge == 1 && correlation > 0.5) {
			return true;
		}
		if (charge == 2 && correlation > 0.75) {
			return true;
		}
		if (charge == 3 && correlation > 0.85) {
			return true;
		}
		if (charge > 3 && getPeakCount() >= 2 && correlation > 0.95) {
			return true;
		}
		return false;
	}

	/**
	 * Appends without the intensity check and without building the theoretical table.
	 */
	public void addPeak(MSPeak peak) {
		peaks.add(peak);
	}

	public boolean addPeakToRight(MSPeak peak) {
		if (validateIntensityDrop(peak, false)) {
			peaks.add(peak);
			// The table is built only when the first peak arrives; later additions on either side
			// do not rebuild it.
			if (getPeakCount() == 1 && charge > 0) {
				setTheoreticalDistribution();
			} else if (charge > 0) {
				int i = 0;
				int firstPeak = getFirstPeakIndex();
				int peakCount = getPeakCount() - i - firstPeak - 1;
				int firstMz = peaks.get(firstPeak).mzCentroid;
				int mzCentroid = peak.mzCentroid;
			}
			return true;
		}
		return false;
	}

	public boolean addPeakToLeft(MSPeak peak) {
		// The new peak is compared with peak 0 and becomes the new peak 0, which moves
		// getMonoIsotopicMz and getMass.
		if (validateIntensityDrop(peak, true)) {
			peaks.add(0, peak);
			if (getPeakCount() == 1 && charge > 0) {
				setTheoreticalDistribution();
			} else if (charge > 0) {
				int firstPeak = getFirstPeakIndex();
				int i;
				int firstMz = peaks.get(firstPeak).mzCentroid;
				int peakMz = peak.mzCentroid;
				i = (int) Math.round(firstPeak/((firstMz-peakMz)/MzConversion.INT));
			}
			return true;
		}
		return false;
	}

	public double getMass() {
		// PROTON_MASS is subtracted before dividing by MzConversion.INT, so it is in the same
		// integer scale as mzCentroid; an empty group gives m/z -1 here.
		return (double) charge * (getMonoIsotopicMz() - MSConstants.PROTON_MASS) / MzConversion.INT;
	}

	/**
	 * The ratio is always the larger intensity over the smaller, so it is at least 1. Example:
	 * charge 2, with a left limit of 1.8 and a tolerance of 2, gives an allowed ratio below 3.6.
	 * Zero intensities give an infinite or NaN ratio and are rejected, and the first peak is
	 * always accepted.
	 */
	private boolean validateIntensityDrop(MSPeak peak, boolean toLeft) {
		if (getPeakCount() > 0) {
			float intensity;
			if (toLeft) {
				intensity = getPeak(0).intensity;
			} else {
				intensity = getPeak(getPeakCount() - 1).intensity;
			}
			double intensityDrop;
			if (intensity > peak.intensity) {
				intensityDrop = intensity / peak.intensity;
			} else {
				intensityDrop = peak.intensity / intensity;
			}
			// On the left side, a brighter existing end peak (intensity falling leftward) is
			// checked against the left limit, and a brighter new peak against the right limit;
			// equal intensities match neither branch and return false.
			if (toLeft) {
				if (intensity > peak.intensity && intensityDrop < maxIntensityDropLeft * getIntensityError(true)) {
					return true;
				} else if (intensity < peak.intensity && intensityDrop < maxIntensityDropRight
						* getIntensityError(false)) {
					return true;
				} else {
					return false;
				}
			} else {
				// On the right side, the ratio passes if it is under either limit, regardless of
				// which peak is brighter.
				if (intensityDrop < maxIntensityDropLeft * getIntensityError(true)) {
					return true;
				} else if (intensityDrop < maxIntensityDropRight * getIntensityError(false)) {
					return true;
				} else {
					return false;
				}
			}
		} else {
			return true;
		}
	}

	/**
	 * Charge 1 allows a steeper step on the right (8) than on the left (3); charge 2 uses 2 on
	 * both sides, and every other charge, 0 included, uses 1.5.
	 */
	private float getIntensityError(boolean left) {
		if (charge == 1) {
			return left ? 3 : 8;
		} else if (charge == 2) {
			return 2;
		} else {
			return 1.5f;
		}
	}

	/**
	 * Averages the spacing over all gaps between the first and last peak, expressed in neutron
	 * masses, and inverts it. Example: four peaks spanning 1.5 neutron masses give three gaps of
	 * 0.5, so the charge is 2. Fewer than two peaks return 0.
	 */
	public int computeCharge() {
		int count = peaks.size() - 1;
		if (count > 0) {
			double diffMzFirstLast = peaks.get(count).mzCentroid - peaks.get(0).mzCentroid;
			double gapSize = diffMzFirstLast / MSConstants.NEUTRON_MASS / count;
			return (int) Math.round(1 / gapSize);
		}
		return 0;
	}

	public boolean isValidCharge() {
		// A single-peak group computes 0, so it matches only a charge of 0.
		if (charge == computeCharge()) {
			return true;
		}
		return false;
	}

	/**
	 * Scores each theoretical row scaled to the measured maximum, then tries left and right shifts
	 * of the measured pattern, keeping the best Pearson correlation; correlation is not reset
	 * first, so a shift must beat the value already held.
	 */
	public void matchToTheoreticalOld() {
		if (getPeakCount() > 1) {
			getMeasuredDistribution();
			ensureMonotonic();
			try {
				int firstPeakShift = 0;
				float[] measured = getMeasuredDistribution();
				int maxIndex = SimpleMath.max(measured);

				// correct number of columns of the theoretical distribution

				float[] correctedMeasured = new float[theoreticalDistribution[1].length];
				// The measured pattern is truncated or zero-padded to row 1's length so both
				// Pearson inputs have equal length.
				System.arraycopy(measured, 0, correctedMeasured, 0,
						Math.min(measured.length, theoreticalDistribution[1].length));
				for (int i = 0; i < 3; i++) {
					float[] normalizedTheoretical = normalize(theoreticalDistribution[i], measured[maxIndex]);
					double newCorrelation = getPearsonCorrelation(normalizedTheoretical, correctedMeasured);
					double newDistance = getFittingScore(normalizedTheoretical, correctedMeasured);
					if (newCorrelation > correlation) {
						distance = newDistance;
						correlation = newCorrelation;
						distributionIndex = (byte) i;
					}
				}
				int leftShifts = 0;
				if (SimpleMath.max(measured) != 0 || SimpleMath.max(theoreticalDistribution[distributionIndex]) != 0
						|| correlation < 0.8 || getPeakCount() > 5) {
					// A left shift of j drops the first j measured values; j never passes the
					// isFirst peak, and at least four measured values remain.
					for (int j = 1; j < measured.length - 3 && j <= getFirstPeakIndex(); j++) {
						correctedMeasured = new float[theoreticalDistribution[1].length];
						System.arraycopy(measured, j, correctedMeasured, 0,
								Math.min(measured.length - j, theoreticalDistribution[1].length));
						leftShifts = -j;
						float[] normalizedTheoretical = normalize(theoreticalDistribution[distributionIndex],
								measured[maxIndex]);
						double newCorrelation = getPearsonCorrelation(normalizedTheoretical, correctedMeasured);
						double newDistance = getFittingScore(normalizedTheoretical, correctedMeasured);
						if (newCorrelation > correlation) {
							distance = newDistance;
							correlation = newCorrelation;
							firstPeakShift = leftShifts;
						}
					}
				}
				// A right shift of j puts j zeros before the measured values, leaving at least
				// four theoretical columns for them.
				for (int j = 1; j < theoreticalDistribution[1].length - 3; j++) {
					correctedMeasured = new float[theoreticalDistribution[1].length];
					System.arraycopy(measured, 0, correctedMeasured, j,
							Math.min(measured.length, theoreticalDistribution[1].length - j));
					leftShifts = j;
					float[] normalizedTheoretical = normalize(theoreticalDistribution[distributionIndex],
							measured[maxIndex]);
					double newCorrelation = getPearsonCorrelation(normalizedTheoretical, correctedMeasured);
					double newDistance = getFittingScore(normalizedTheoretical, correctedMeasured);
					if (newCorrelation > correlation) {
						distance = newDistance;
						correlation = newCorrelation;
						firstPeakShift = leftShifts;
					}
				}
				alignPeaksToTheoretical(firstPeakShift);
				cleanRightPeaks();
				recomputeCorrelation();
				// A rejected group keeps only the isFirst peak (or peak 0 when none is flagged)
				// and loses its charge.
				if (!isGood()) {
					charge = 0;
					MSPeak firstPeak = getPeak(getFirstPeakIndex());
					peaks.clear();
					peaks.add(firstPeak);
				}
			} catch (Exception e) {
				// Exceptions are only printed, so the group keeps whatever changes were made
				// before the failure.
				e.printStackTrace();
			}
		}
	}

	public void matchToTheoretical() {
		// Needs at least three peaks; otherwise nothing is changed.
		if (getPeakCount() > 2) {
			ensureMonotonic();
			try {
				int firstPeakShift = 0;
				float[] measured = getMeasuredDistribution();
				int maxIndex = SimpleMath.max(measured);

				// correct number of columns of the theoretical distribution
				int theorN = theoreticalDistribution[0].length;
				// Uses the shortest row so the three fitted rows and errors share one length.
				theorN = Math.min(theoreticalDistribution[0].length,
						Math.min(theoreticalDistribution[1].length, theoreticalDistribution[2].length));

				float[] errors = new float[theorN];
				float[] correctedMeasured = new float[theorN];
				// Correlation here holds a chi-square p-value, not a correlation, until
				// recomputeCorrelation replaces it after alignment.
				distributionIndex = 1;
				// Starting from 0 means the first shift with a positive p-value wins; distance
				// stays 0 because this path computes no fitting score.
				correlation = 0;
				distance = 0;
				int leftShifts = 0;
				// Unlike matchToTheoreticalOld, j starts at 0 here, so the unshifted pattern is
				// scored too.
				for (int j = 0; j < measured.length - 3 && j <= getFirstPeakIndex(); j++) {
					// correctedMeasured is reused, so it is cleared before each copy.
					Arrays.fill(correctedMeasured, 0f);
					System.arraycopy(measured, j, correctedMeasured, 0, Math.min(measured.length - j, theorN));
					leftShifts = -j;
					// Each row is scaled separately to the same shifted measurement, and the
					// spread between rows 0 and 2 becomes the per-column error.
					float[] normalizedTheoretical = fit(theoreticalDistribution[1], correctedMeasured);
					float[] normalizedTheoreticalMin = fit(theoreticalDistribution[0], correctedMeasured);
					float[] normalizedTheoreticalMax = fit(theoreticalDistribution[2], correctedMeasured);
					for (int i = 0; i < theorN; i++) {
						errors[i] = Math.abs(normalizedTheoreticalMax[i] - normalizedTheoreticalMin[i]);
					}
					double chiSquareP = getChiSquareP(normalizedTheoretical, errors, correctedMeasured, 1);
					// The strict comparison keeps the earlier candidate on ties, favouring the
					// unshifted and smaller left shifts over later ones.
					if (chiSquareP > correlation) {
						correlation = chiSquareP;
						firstPeakShift = leftShifts;
					}
				}
				for (int j = 1; j < theorN - 3; j++) {
					Arrays.fill(correctedMeasured, 0f);
					try {
						// A failed copy is printed, and the shift is still scored with the cleared
						// array.
						System.arraycopy(measured, 0, correctedMeasured, j, Math.min(measured.length, theorN - j));
					} catch (Exception e) {
						e.printStackTrace();
					}
					leftShifts = j;
					float[] normalizedTheoretical = fit(theoreticalDistribution[1], correctedMeasured);
					float[] normalizedTheoreticalMin = fit(theoreticalDistribution[0], correctedMeasured);
					float[] normalizedTheoreticalMax = fit(theoreticalDistribution[2], correctedMeasured);
					for (int i = 0; i < theorN; i++) {
						errors[i] = Math.abs(normalizedTheoreticalMax[i] - normalizedTheoreticalMin[i]);
					}
					double chiSquareP = getChiSquareP(normalizedTheoretical, errors, correctedMeasured, 1);
					if (chiSquareP > correlation) {
						correlation = chiSquareP;
						firstPeakShift = leftShifts;
					}
				}
				alignPeaksToTheoretical(firstPeakShift);
				cleanRightPeaks();
				recomputeCorrelation();
				if (!isGood()) {
					charge = 0;
					MSPeak firstPeak = getPeak(getFirstPeakIndex());
					peaks.clear();
					peaks.add(firstPeak);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Pearson chi-square S = Σ (E − O)² / E over the shortest common length N, with N −
	 * fitParameters − 1 degrees of freedom; errors only bound N. Returns the upper-tail
	 * probability 1 − CDF(S). Example: N = 6 with one fitted parameter gives 4 degrees of freedom,
	 * and N ≤ 2 returns 0.
	 */
	public static double getChiSquareP(float[] normalizedTheoretical, float[] errors, float[] correctedMeasured,
			int countOfFitParameters) {
		int N = Math.min(errors.length, Math.min(normalizedTheoretical.length, correctedMeasured.length));
		// O = correctedMeasured; E = normalizedTheoretical
		double nu = (double) N - countOfFitParameters - 1;
		if (nu < 1) {
			return 0;
		}
		double S = 0;
		for (int i = 0; i < N; i++) {
			float E = normalizedTheoretical[i];
			float O = correctedMeasured[i];
			double v = E - O;
			// A zero expected value makes this term non-finite.
			S += v * v / E;
		}
		ChiSquaredDistribution cd = new ChiSquaredDistribution(nu);
		return 1 - cd.cumulativeProbability(S);
	}

	/**
	 * Finds the apex by climbing from the isOnly peak toward higher neighbours, then removes peaks
	 * beyond any rise on either side. Example: intensities [5,9,7,8,3] with peak 0 flagged climb
	 * to index 1; at index 2 the next value 8 exceeds 7, so indices 3 and 4 go, leaving [5,9,7].
	 */
	private void ensureMonotonic() {
		float[] measured = getMeasuredDistribution();
		if (getPeakCount() > 8) {
			// Smoothing is applied only to this local copy used to choose the apex and the cuts,
			// not to the peak intensities.
			measured = CentroidUtils.smoothScan(measured, 2, 50f, 0.25f, 0.0001f);
		}
		float midInt;
		int midPeak = getFirstPeakIndex();
		midInt = measured[midPeak];
		// -1 marks a missing neighbour; intensities are compared as non-negative, so -1 never
		// equals a real value.
		float prvInt = -1, nxtInt = -1;
		if (midPeak > 0) {
			prvInt = measured[midPeak - 1];
		}
		if (midPeak < measured.length - 1) {
			nxtInt = measured[midPeak + 1];
		}
		// move midPeak towards the apex, then drop peaks that break the decrease on either side
		if ((prvInt == -1 || prvInt < midInt) && midInt < nxtInt) {
			while (midInt < nxtInt && midPeak < measured.length - 2) {
				midPeak++;
				midInt = nxtInt;
				nxtInt = measured[midPeak + 1];
			}
		} else if ((prvInt == -1 || prvInt > midInt) && (midInt > nxtInt || nxtInt == -1)) {
			while (midInt < prvInt && midPeak > 0) {
				midPeak--;
				midInt = prvInt;
				if (midPeak > 0) {
					prvInt = measured[midPeak - 1];
				}
			}
		} else if (prvInt != -1 && !(prvInt < midInt) || !(midInt > nxtInt)) {
			int midPoint = Math.round(measured.length / 2);
			if (midPeak < midPoint) {
				while (midInt < nxtInt && midPeak < measured.length - 2) {
					midPeak++;
					midInt = nxtInt;
					nxtInt = measured[midPeak + 1];
				}
			} else {
				while (midInt < prvInt && midPeak > 1) {
					midPeak--;
					midInt = prvInt;
					prvInt = measured[midPeak - 1];
				}
			}
		}
		// Right-side removals run first because they delete only indices above midPeak, so
		// measured still lines up with every peak up to midPeak for the left pass.
		for (int i = midPeak; i < getPeakCount() - 1; i++) {
			if (measured[i + 1] > measured[i]) {
				while (i + 1 < getPeakCount()) {
					peaks.remove(i + 1);
				}
			}
		}
		for (int i = midPeak; i > 0; i--) {
			// When intensity rises to the left, every peak left of that point is removed.
			if (measured[i - 1] > measured[i]) {
				while (i > 0) {
					peaks.remove(i - 1);
					i--;
				}
			}
		}
	}

	/**
	 * A negative shift removes that many leading peaks; a positive shift prepends synthetic peaks
	 * from getNextPeak, each one step below the current peak 0.
	 */
	private void alignPeaksToTheoretical(int firstPeakShift) {
		if (firstPeakShift < 0) {
			while (firstPeakShift < 0) {
				peaks.remove(0);
				firstPeakShift++;
			}
		} else if (firstPeakShift > 0) {
			while (firstPeakShift > 0) {
				peaks.add(0, getNextPeak(true));
				firstPeakShift--;
			}
		}
	}

	/**
	 * First cuts the envelope to the theoretical row's length, then walks right from the isFirst
	 * peak and cuts everything after the first pair whose neighbour ratio disagrees with theory.
	 */
	private void cleanRightPeaks() {
		PearsonsCorrelation pearsonsCorrelation = new PearsonsCorrelation();
		float[] theoreticalDistr = theoreticalDistribution[distributionIndex];
		while (getPeakCount() - theoreticalDistr.length > 0) {
			peaks.remove(getPeakCount() - 1);
		}
		float[] measuredDistr = getMeasuredDistribution();
		measuredDistr = getMeasuredDistribution();
		for (int i = getFirstPeakIndex(); i < getPeakCount() - 1; i++) {
			double distributionRation = theoreticalDistr[i] / theoreticalDistr[i + 1];
			double measuredRation = measuredDistr[i] / measuredDistr[i + 1];
			// The two ratios are paired with a step pattern in a four-point Pearson correlation.
			// For a nonzero step term, equal ratios give 1, and ratios 2 and 1 give about 0.90.
			double corr = Math.abs(pearsonsCorrelation.correlation(new double[] { 0, getStepSize() / MzConversion.INT,
					0, getStepSize() / MzConversion.INT }, new double[] { 0, distributionRation, 0, measuredRation }));
			if (corr < 0.5) {
				// Removing the tail shrinks the peak count to i + 1, which ends the loop.
				while (i + 1 < getPeakCount()) {
					peaks.remove(i + 1);
				}
			}
		}
	}

	/**
	 * Returns 0 both when peak 0 is flagged and when no peak is, so callers cannot tell these
	 * apart.
	 */
	public int getFirstPeakIndex() {
		for (int i = 0; i < getPeakCount(); i++) {
			if (peaks.get(i).isFirst) {
				return i;
			}
		}
		return 0;
	}

	private double getPearsonCorrelation(float[] t, float[] m) {
		// The measured values are truncated or zero-padded to the theoretical length.
		float[] newM = new float[t.length];
		System.arraycopy(m, 0, newM, 0, Math.min(m.length, t.length));
		PearsonsCorrelation pearsonsCorrelation = new PearsonsCorrelation();
		double pearsonCorr = pearsonsCorrelation.correlation(Coercion.doubleArray(t), Coercion.doubleArray(newM));
		return pearsonCorr;
	}

	/**
	 * Correlates theory and measurement from the first visible peak up to the shorter length. When
	 * one value or fewer remains, correlation is left as it was, so after matchToTheoretical it
	 * still holds the chi-square p-value that isGood then tests.
	 */
	private void recomputeCorrelation() {
		float[] theoretical = theoreticalDistribution[distributionIndex];
		float[] measured = getMeasuredDistribution();
		int ind = getFirstVisiblePeakIndex();
		int count = Math.min(theoretical.length, measured.length) - ind;
		if (count > 1) {
			float[] t = new float[count], m = new float[count];
			System.arraycopy(theoretical, ind, t, 0, count);
			System.arraycopy(measured, ind, m, 0, count);
			PearsonsCorrelation pearsonsCorrelation = new PearsonsCorrelation();
			double arrayCorr = -1;
			if (m.length > 2) {
				arrayCorr = pearsonsCorrelation.correlation(Coercion.doubleArray(t), Coercion.doubleArray(m));
			} else if (m.length == 2) {
				double distributionRation = t[1] / t[0];
				double measuredRation = m[1] / m[0];
				arrayCorr = Math.abs(pearsonsCorrelation.correlation(new double[] { 0, getStepSize() / MzConversion.INT,
						0, getStepSize() / MzConversion.INT }, new double[] { 1, distributionRation, 1, measuredRation }));
			}
			correlation = arrayCorr;
		}
	}

	public int getFirstVisiblePeakIndex() {
		for (int i = 0; i < peaks.size(); i++) {
			if (peaks.get(i).isVisible) {
				return i;
			}
		}
		// -1 when no peak is visible.
		return -1;
	}

	private double getCorrelation(float[] t, float[] m) {
		// Spearman's rank correlation between the theoretical and the measured abundances
		double arrayCorr = -1;
		if (m.length > 2) {
			// Three measured values are padded to four with 0.1, then both arrays are cut to their
			// common length.
			if (m.length == 3) {
				float[] newM = new float[m.length + 1];
				System.arraycopy(m, 0, newM, 0, m.length);
				m = newM;
				m[m.length - 1] = 0.1f;
			}
			int countDiff = t.length - m.length;
			float[] tClone = t;
			if (countDiff > 0) {
				tClone = new float[t.length - countDiff];
				System.arraycopy(t, 0, tClone, 0, t.length - countDiff);
			} else if (countDiff < 0) {
				float[] newM = new float[m.length + countDiff];
				System.arraycopy(m, 0, newM, 0, m.length + countDiff);
				m = newM;
			}
			SpearmansCorrelation pearsonsCorrelation = new SpearmansCorrelation();
			arrayCorr = pearsonsCorrelation.correlation(Coercion.doubleArray(tClone), Coercion.doubleArray(m));
		} else if (m.length == 2) {
			// can't process count = 2
			double distributionRation = t[1] / t[0];
			double measuredRation = m[1] / m[0];
			SpearmansCorrelation pearsonsCorrelation = new SpearmansCorrelation();
			arrayCorr = Math.abs(pearsonsCorrelation.correlation(new double[] { 0, getStepSize() / MzConversion.INT, 0,
					getStepSize() / MzConversion.INT }, new double[] { 1, distributionRation, 1, measuredRation }));
		}
		// Fewer than two measured values return -1.
		return arrayCorr;
	}

	/**
	 * Pads the measured values with 0.01 rather than 0 up to the theoretical length, then scores
	 * them with fitFunction.
	 */
	private double getFittingScore(float[] t, float[] m) {
		float[] newM = new float[t.length];
		Arrays.fill(newM, 0.01f);
		System.arraycopy(m, 0, newM, 0, Math.min(m.length, t.length));
		m = newM;
		return fitFunction(Coercion.doubleArray(t), Coercion.doubleArray(m));
	}

	/**
	 * Gives 0 for a perfect match. Example: t = [1,2] and m = [1,1] give 1 / 5 = 0.2. m must be at
	 * least as long as t, and an all-zero t gives a non-finite score.
	 */
	public double fitFunction(double[] t, double[] m) {
		// Σ (t[i] − m[i])² / Σ t[i]²
		double diffSumSqr = 0;
		double tSumSqr = 0;
		for (int i = 0; i < t.length; i++) {
			diffSumSqr += Math.pow((t[i] - m[i]), 2);
			tSumSqr += Math.pow((t[i]), 2);
		}
		double score = diffSumSqr / tSumSqr;
		return score;
	}

	public float getMax(float[] array) {
		// Float.MIN_VALUE is the smallest positive float, so an array with no positive value
		// returns Float.MIN_VALUE, and getMaxIndex then returns 0.
		float max = Float.MIN_VALUE;
		for (int i = 0; i < array.length; i++) {
			float value = array[i];
			if (max < value) {
				max = value;
			}
		}
		return max;
	}

	public int getMaxIndex(float[] array) {
		int maxIndex = 0;
		float max = Float.MIN_VALUE;
		for (int i = 0; i < array.length; i++) {
			float value = array[i];
			if (max < value) {
				max = value;
				maxIndex = i;
			}
		}
		return maxIndex;
	}

	/**
	 * Rescales so the array's maximum becomes maxValue. Example: [0.5,1,0.4] with maxValue 200
	 * gives [100,200,80].
	 */
	private float[] normalize(float[] array, float maxValue) {
		float[] newArray = new float[array.length];
		float max = getMax(array);
		for (int i = 0; i < array.length; i++) {
			float value = array[i] * maxValue / max;
			newArray[i] = value;
		}
		return newArray;
	}

	/*
	 * scales the theoretical distribution A by the amplification that fits it to the measured distribution B
	 */
	private float[] fit(float[] A /* theoretical */, float[] B /* measured */) {
		float ampl = Regression.fitAmplification(B, A, 0);
		// Results go into a new array, so the shared theoretical row is never scaled in place.
		float[] newArray = new float[A.length];
		for (int i = 0; i < A.length; i++) {
			float value = A[i];
			value *= ampl;
			newArray[i] = value;
		}
		return newArray;
	}

	public int getStepSize() {
		if (charge > 0) {
			// Integer division in the scaled m/z units truncates; for example, charge 3 gives
			// NEUTRON_MASS / 3 rounded down.
			return MSConstants.NEUTRON_MASS / charge;
		} else {
			return 0;
		}
	}

	public float getIntensity() {
		float intensity = 0;
		for (MSPeak peak : peaks) {
			intensity += peak.intensity;
		}
		// A zero sum, including an empty group, returns NaN rather than 0.
		if (intensity == 0) {
			return Float.NaN;
		}
		return intensity;
	}

	public int getRt() {
		// Taken from the isFirst peak, or from peak 0 when none is flagged.
		return peaks.get(getFirstPeakIndex()).rtCentroid;
	}

	public float getMaxMzError() {
		float maxMzError = 0;
		for (int i = 0; i < peaks.size(); i++) {
			if (peaks.get(i).mzError > maxMzError) {
				maxMzError = peaks.get(i).mzError;
			}
		}
		return maxMzError;
	}

	public float getAvgMzError() {
		float avgMasssError = 0;
		for (int i = 0; i < peaks.size(); i++) {
			avgMasssError += peaks.get(i).mzError;
		}
		// An empty group gives 0 / 0, which is NaN.
		return avgMasssError / peaks.size();
	}

	public float getAvgRtError() {
		float avgRtError = 0;
		for (int i = 0; i < peaks.size(); i++) {
			avgRtError += peaks.get(i).rtError;
		}
		return avgRtError / peaks.size();
	}

	public float[] getMeasuredDistribution() {
		// Index i holds peak i's intensity, which is why shifts and cuts on this array map
		// straight back onto peaks.
		float[] intensities = new float[peaks.size()];
		for (int i = 0; i < peaks.size(); i++) {
			intensities[i] = peaks.get(i).intensity;
		}
		return intensities;
	}

	public int getHighestPeakIndex() {
		int highestPeak = 0;
		float maxIntensity = 0;
		for (int i = 0; i < peaks.size(); i++) {
			float intensity = peaks.get(i).intensity;
			// The strict comparison keeps the earliest of equal maxima, and a group without
			// positive intensity returns 0.
			if (intensity > maxIntensity) {
				highestPeak = i;
				maxIntensity = intensity;
			}
		}
		return highestPeak;
	}

	/**
	 * Scores three alignments of the measured pattern: with 0.1 prepended, as is, and with its
	 * first value removed. The strictly best one sets correlation, a winning left alignment with a
	 * match removes peak 0, and ties change nothing.
	 */
	public void getIsotopeGroupMatching() {
		float[] isotopeDistr;
		int firstPeakShift = 0;
		isotopeDistr = theoreticalDistribution[1];
		FloatArray measuredDistrArray = new FloatArray(getMeasuredDistribution());
		measuredDistrArray.addAt(0, 0.1f);
		double[] rightShift = getMatchedPeaks(isotopeDistr, measuredDistrArray);
		measuredDistrArray.removeAt(0);
		double[] noShift = getMatchedPeaks(isotopeDistr, measuredDistrArray);
		// The pad was removed just before, so this removes the real first value.
		measuredDistrArray.removeAt(0);
		double[] leftShift = getMatchedPeaks(isotopeDistr, measuredDistrArray);
		if (noShift[2] > rightShift[2] && noShift[2] > leftShift[2]) {
			correlation = noShift[2];
			if (noShift[0] > -1)
				firstPeakShift = 1;
		} else if (rightShift[2] > noShift[2] && rightShift[2] > leftShift[2]) {
			correlation = rightShift[2];
		} else if (leftShift[2] > noShift[2] && leftShift[2] > rightShift[2]) {
			correlation = leftShift[2];
			if (leftShift[0] > -1)
				peaks.remove(0);
		}
	}

	private int alignMeasuredToTheoreticalDistr(float[] isotopeDistr, FloatArray measuredDistrArray) {
		int maxInd = SimpleMath.max(isotopeDistr);
		int maxIndex = measuredDistrArray.maxElementIndex();
		int shifts = 0;
		int maxDiff = 0;
		if (maxDiff > 1) {
			for (int i = 0; i < maxDiff - 1; i++) {
				measuredDistrArray.removeAt(0);
				shifts--;
			}
		} else if (maxDiff < 1) {
			for (int i = 0; i < 1 - maxDiff; i++) {
				measuredDistrArray.addAt(0, 0.1f);
				shifts++;
			}
		}
		return shifts;
	}

	private double[] getMatchedPeaks(float[] isotopeDistr, FloatArray measuredDistrArray) {
		// Works on a copy, so the caller's array keeps its values between the three calls.
		measuredDistrArray = new FloatArray(Arrays.copyOf(measuredDistrArray.getArray(), measuredDistrArray.size()));
		int stepSize = getStepSize();
		PearsonsCorrelation pearsonsCorrelation = new PearsonsCorrelation();
		// the weighted measured
		// relative abundances were treated as interval variables and the
		// expected theoretical ones as the scoring matrix
		int maxInd = SimpleMath.max(isotopeDistr);
		double arrayCorr = 0;
		// Fewer than two values leave the score at 0.
		if (measuredDistrArray.size() > 2) {
			if (measuredDistrArray.size() == 3) {
				measuredDistrArray.add(0.1f);
			}
			int countDiff = isotopeDistr.length - measuredDistrArray.size();
			float[] isotopeDistrClone = isotopeDistr;
			if (countDiff > 0) {
				isotopeDistrClone = new float[isotopeDistr.length - countDiff];
				System.arraycopy(isotopeDistr, 0, isotopeDistrClone, 0, isotopeDistr.length - countDiff);
			} else if (countDiff < 0) {
				for (int i = 0; i < -countDiff; i++){
					measuredDistrArray.removeAt(measuredDistrArray.size() - 1);
				}
			}
			arrayCorr = pearsonsCorrelation.correlation(Coercion.doubleArray(isotopeDistrClone), Coercion.doubleArray(measuredDistrArray.getArray()));
		} else if (measuredDistrArray.size() == 2) {
			// can't process count = 2
			double distributionRation = isotopeDistr[1] / isotopeDistr[0];
			double measuredRation = measuredDistrArray.get(1) / measuredDistrArray.get(0);
			arrayCorr = Math.abs(pearsonsCorrelation.correlation(new double[] { 0, stepSize / MzConversion.INT, 0,
					stepSize / MzConversion.INT }, new double[] { 1, distributionRation, 1, measuredRation }));
		}
		// Walks right from the theoretical apex while neighbour ratios still agree, and returns
		// {0, last matching index, score}; a score of 0.8 or less returns {-1, -1, score}.
		if (arrayCorr > 0.8) {
			// find the last peak to the right whose ratio still matches the theoretical one
			int peakCount = measuredDistrArray.size();
			int maxIndex = maxInd;
			for (int i = maxInd; i < peakCount - 1; i++) {
				double distributionRation = isotopeDistr[i] / isotopeDistr[i + 1];
				double measuredRation = measuredDistrArray.get(i) / measuredDistrArray.get(i + 1);
				double corr = Math.abs(pearsonsCorrelation.correlation(new double[] { 0, stepSize / MzConversion.INT,
						0, stepSize / MzConversion.INT }, new double[] { 1, distributionRation, 1, measuredRation }));
				if (corr > 0.5) {
					maxIndex = i + 1;
				} else {
					break;
				}
			}
			return new double[] { 0, maxIndex, arrayCorr };
		}
		return new double[] { -1, -1, arrayCorr };
	}

	public int getMonoIsotopicMz() {
		if (getPeakCount() > 0) {
			// -1 for an empty group, which getMass then uses as is.
			return peaks.get(0).mzCentroid;
		} else {
			return -1;
		}
	}

	public MSPeak getPeak(int i) {
		return peaks.get(i);
	}

	public int getPeakCount() {
		return peaks.size();
	}

	public double getScore() {
		int score = 0;
		for (MSPeak peak : peaks) {
			if (peak.isVisible) {
				score++;
			}
		}

		// Example: three visible peaks with correlation 0.9 score 3 × 0.9 × 5 = 13.5.
		return score * correlation * 5;
	}

	public double getDistance() {
		return distance;
	}

	public MSRect getMonoMsRect() {
		if (getPeakCount() > 0) {
			// Builds a new rectangle from peak 0's bounds, so changing it leaves the peak
			// untouched; returns null for an empty group.
			return new MSRect(peaks.get(0).msRect.startRt, peaks.get(0).msRect.endRt, peaks.get(0).msRect.startMz,
					peaks.get(0).msRect.endMz);
		}
		return null;
	}

	public MSPeak getNextPeak(boolean toLeft) {
		// The new peak sits one step below peak 0 or one step above the last peak, with zero
		// intensity, and is null for an empty group.
		int shiftToMono = getStepSize();
		int lastIndex = getPeakCount() - 1;
		if (toLeft) {
			shiftToMono = -shiftToMono;
			lastIndex = 0;
		}
		if (getPeakCount() > 0) {
			MSRect msRect = new MSRect(peaks.get(lastIndex).msRect.startRt,
					peaks.get(lastIndex).msRect.endRt,
					peaks.get(lastIndex).msRect.startMz + shiftToMono, peaks.get(lastIndex).msRect.endMz
							+ shiftToMono);
			// Retention time comes from peak 0 on both sides, while the rectangle and centre come
			// from the end peak, so a right-side peak is one step above the last peak.
			MSPeak newPeak = new MSPeak(peaks.get(0).rtCentroid, peaks.get(lastIndex).mzCentroid + shiftToMono, msRect, 0, 0,
					0, 0, 0, false);
			return newPeak;
		}
		return null;
	}

	public ArrayList<MSPeak> getPeaks() {
		return peaks;
	}

	/**
	 * Across all three rows, takes the largest ratio of each value to its left neighbour from the
	 * apex leftward. Example: a row [0.3,1,0.6] gives 1 / 0.3 ≈ 3.33. A zero neighbour gives an
	 * infinite limit, and the table must already be built.
	 */
	public double getMaxIntensityDropLeft() {
		double maxDrop = 0;
		for (int j = 0; j < 3; j++) {
			int maxIndex = SimpleMath.max(theoreticalDistribution[j]);
			for (int i = maxIndex; i > 0; i--) {
				float tp = theoreticalDistribution[j][i];
				float tn = theoreticalDistribution[j][i - 1];
				double drop = tp / tn;
				if (drop > maxDrop) {
					maxDrop = drop;
				}
			}
		}
		return maxDrop;
	}

	/**
	 * Same as the left case but walking right; the row [0.3,1,0.6] gives 1 / 0.6 ≈ 1.67.
	 */
	public double getMaxIntensityDropRight() {
		double maxDrop = 0;
		for (int j = 0; j < 3; j++) {
			int maxIndex = SimpleMath.max(theoreticalDistribution[j]);
			for (int i = maxIndex; i < theoreticalDistribution[j].length - 1; i++) {
				float tp = theoreticalDistribution[j][i];
				float tn = theoreticalDistribution[j][i + 1];
				double drop = tp / tn;
				if (drop > maxDrop) {
					maxDrop = drop;
				}
			}
		}
		return maxDrop;
	}

	public MSRect getMsRect(int peakIndex) {
		return peaks.get(peakIndex).msRect;
	}

	public byte getDistributionIndex() {
		return distributionIndex;
	}

	public byte getCharge() {
		return charge;
	}

	public float[][] getTheoreticalDistribution() {
		// Builds the table on first request, using the current peak 0 and charge.
		if (theoreticalDistribution == null) {
			setTheoreticalDistribution();
		}
		return theoreticalDistribution;
	}

	public double getCorrelation() {
		return correlation;
	}

	public int getID() {
		return ID;
	}

	public int getStartFeatureID() {
		return startFeatureID;
	}

	public void setStartFeatureID(int startFeatureID) {
		this.startFeatureID = startFeatureID;
	}

	/**
	 * Stores the score and intensity of the parent scan together with the combined score.
	 */
	public void setParentMs2Score(float ms2Score, float parentMs2Intensity, byte compositeMs2Score) {
		this.parentMs2Score = ms2Score;
		this.parentMs2Intensity = parentMs2Intensity;
		this.compositeMs2Score = compositeMs2Score;
	}

	float parentMs2Score = 0;

	float parentMs2Intensity = 0;

	byte compositeMs2Score = 0;

	byte rtPeakScore = 0;

	byte mzPeakScore = 0;

	float ms2Tic = 0;

	int ms2BpiMz = 0;

	float ms2BpiIntensity = 0;

	public float getParentMs2Intensity() {
		return parentMs2Intensity;
	}

	public byte getCompositeMs2Score() {
		return compositeMs2Score;
	}

	public float getMs2Tic() {
		return ms2Tic;
	}

	public void setMs2Tic(float ms2Tic) {
		this.ms2Tic = ms2Tic;
	}

	public int getMs2BpiMz() {
		return ms2BpiMz;
	}

	public void setMs2BpiMz(int ms2BpiMz) {
		this.ms2BpiMz = ms2BpiMz;
	}

	public float getMs2BpiIntensity() {
		return ms2BpiIntensity;
	}

	public void setMs2BpiIntensity(float ms2BpiIntensity) {
		this.ms2BpiIntensity = ms2BpiIntensity;
	}

	public int getScanIndex() {
		return scanIndex;
	}

	public void setScanIndex(int scanIndex) {
		this.scanIndex = scanIndex;
	}

	public byte getRtPeakScore() {
		// Computed on each call as an intensity-weighted mean of per-peak scores over peaks with
		// positive intensity, not read from the rtPeakScore field. With no such peak, 0 / 0 gives
		// NaN, which the cast turns into 0.
		double weightedScoreSum = 0;
		double weightSum = 0;
		for (MSPeak peak : peaks) {
			if (peak.intensity > 0) {
				weightedScoreSum += peak.getRtScore() * peak.intensity;
				weightSum += peak.intensity;
			}
		}
		byte rtPeakScore = (byte) (weightedScoreSum / weightSum);
		return rtPeakScore;
	}

	public void setRtPeakScore(byte rtPeakScore) {
		this.rtPeakScore = rtPeakScore;
	}

	public byte getMzPeakScore() {
		return mzPeakScore;
	}

	public void setMzPeakScore(byte mzPeakScore) {
		this.mzPeakScore = mzPeakScore;
	}

	@Override
	public String toString() {
		return "IsotopeGroup{" +
				"ID=" + ID +
				", startFeatureID=" + startFeatureID +
				", peaks=" + peaks +
				", charge=" + charge +
				", theoreticalDistribution=" + (theoreticalDistribution == null ? null : Arrays.asList(theoreticalDistribution)) +
				", maxIntensityDropLeft=" + maxIntensityDropLeft +
				", maxIntensityDropRight=" + maxIntensityDropRight +
				", correlation=" + correlation +
				", distance=" + distance +
				", distributionIndex=" + distributionIndex +
				'}';
	}
}
