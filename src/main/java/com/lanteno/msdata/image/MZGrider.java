/*
 * Builds m/z sampling grids from spectra in which the spacing between neighbouring points changes
 * along the axis. The code first collects the spacing between each pair of consecutive points
 * whose intensities are both positive. It then fits a polynomial that gives the spacing as a
 * function of position, either by least squares through the normal equations in Jama or with the
 * Commons Math Levenberg–Marquardt fitter. Finally it walks from a start value, adding the fitted
 * spacing at each step, to emit grid points. Grid generation reads exactly five coefficients, so
 * its input must come from a degree-4 fit. No mutable state is shared between calls.
 */
package com.lanteno.msdata.image;

import Jama.Matrix;

import com.lanteno.common.utils.array.ArrayInterface;
import com.lanteno.common.utils.array.IntArray;
import com.lanteno.msdata.utils.SimplePeakFinder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.fitting.PolynomialFitter;
import org.apache.commons.math3.optim.nonlinear.vector.jacobian.LevenbergMarquardtOptimizer;
import org.apache.log4j.Logger;

public class MZGrider {
    private static final Logger LOGGER = Logger.getLogger(MZGrider.class);

    /**
     * Only consecutive pairs with both intensities positive count. For example, mzA {100, 100.5,
     * 101, 101.5} with intensities {1, 0, 2, 3} keeps just the pair at 101, with spacing 0.5. The
     * least-squares fit needs at least five distinct kept positions, or the 5×5 normal matrix is
     * singular.
     */
    public static double[] getMzGrid(double[] mzA, ArrayInterface<? extends Number> intensities, double minMZ, double maxMZ) throws IOException {
        int count = mzA.length;
        double[] mzDiffs = new double[count];
        double[] mzs = new double[count];

        if (count <= 1) {
            throw new IllegalArgumentException("Not enough points");
        }

        int ind = 0;
        for (int i = 0; i < count - 1; i++) {
            if (intensities.elementAt(i).floatValue() > 0 && intensities.elementAt(i + 1).floatValue() > 0) {
                mzDiffs[ind] = (mzA[i + 1] - mzA[i]);
                mzs[ind] = mzA[i];
                ind++;
            }

        }

        // Trims both buffers to the ind pairs that were actually kept, so no unused zero slots go
        // into the fit.
        double[] newMzArray = new double[ind];
        double[] newMzDifArray = new double[ind];
        System.arraycopy(mzs, 0, newMzArray, 0, ind);
        System.arraycopy(mzDiffs, 0, newMzDifArray, 0, ind);
        mzDiffs = null;
        mzs = null;

        if (minMZ <= 0) {
            minMZ = mzA[0];
        }
        if (maxMZ <= 0) {
            maxMZ = mzA[count - 1];
        }

        return generateP4GridFunction(newMzArray, newMzDifArray);
    }


    public static double[] getMzGridProfileFunc(int[] intArray, ArrayInterface<? extends Number> intensities, int minMZ, int maxMZ) throws IOException {

        // Uses every positive-intensity pair rather than only the windows around peaks.
        double[][] xy = getXY4PolynomialFunction(intArray, intensities, false);

        generateP4GridFunction(xy[0], xy[1]);
        getPolynomialFunction(xy[0], xy[1], 4);

        // Returns the Levenberg–Marquardt coefficients, five of them in ascending order of degree,
        // which is the layout polinomialFunc4 reads.
        return getPolynomialFunction(xy[0], xy[1], 4);
    }


    /**
     * Gives every observation weight 1 and starts every coefficient at 1. The result holds degree
     * + 1 coefficients, constant term first, as PolynomialFunction.Parametric orders them.
     */
    public static double[] getPolynomialFunction(double[] x, double[] yy, int degree) {
        int count = x.length;

        PolynomialFitter polynomialFitter = new PolynomialFitter(new LevenbergMarquardtOptimizer());
        for (int j = 0; j < count; j++) {
            polynomialFitter.addObservedPoint(1, x[j], yy[j]);
        }

        double[] params = new double[degree + 1];
        Arrays.fill(params, 1);

        double[] newParams = polynomialFitter.fit(new PolynomialFunction.Parametric(), params);

        return newParams;
    }

    /**
     * Returns two rows of equal length: row 0 holds each pair's starting position and row 1 the
     * integer spacing to the next point, both widened to double.
     */
    public static double[][] getXY4PolynomialFunction(int[] intArray, ArrayInterface<? extends Number> intensities, boolean usePeaksOnly) {
        int count = intArray.length;
        if (count <= 1) {
            throw new IllegalArgumentException("Not enough points");
        }

        double[] mzDiffs = new double[count];
        double[] mzs = new double[count];

        int ind = 0;
        int prevDiff = 0;

        if (usePeaksOnly) {
            int[] peaks = SimplePeakFinder.findPeaks(intensities);
            int nextK = 0;
            for (int i = 0; i < peaks.length; i++) {
                int diff;
                // Looks from three points before each peak, clamped at 0, and takes up to three
                // valid spacings; a pair already recorded by the previous, overlapping window is
                // skipped.
                int k = Math.max(peaks[i] - 3, 0);
                int l = 0;
                // Each pair is recorded at most once, so the mzDiffs buffer of count entries
                // cannot overrun.
                while (k < count - 1 && l < 3) {
                    if (intensities.elementAt(k).floatValue() > 0 && intensities.elementAt(k + 1).floatValue() > 0) {
                        if (k >= nextK) {
                            diff = (intArray[k + 1] - intArray[k]);
                            mzDiffs[ind] = diff;
                            mzs[ind] = intArray[k];
                            ind++;
                        }
                        l++;
                    }
                    k++;
                }
                // nextK marks the first index not yet recorded. With peaks at 5 and 6 and all
                // intensities positive, the first window records pairs 2, 3 and 4 and sets nextK
                // to 5. The second window starts at 3, counts 3 and 4 without recording them, and
                // adds only pair 5.
                nextK = Math.max(nextK, k);

            }

        } else {
            for (int i = 0; i < count - 1; i++) {
                if (intensities.elementAt(i).floatValue() > 0 && intensities.elementAt(i + 1).floatValue() > 0) {
                    int diff = (intArray[i + 1] - intArray[i]);
                    mzDiffs[ind] = diff;
                    mzs[ind] = intArray[i];
                    prevDiff = diff;
                    ind++;
                }

            }
        }

        mzs = Arrays.copyOf(mzs, ind);
        mzDiffs = Arrays.copyOf(mzDiffs, ind);

        return new double[][]{mzs, mzDiffs};
    }


    /**
     * Casts each spacing to int before comparing, then divides the smallest by 5 using integer
     * division. For mzs {1000, 1012, 1030} the spacings are 12 and 18, so the result is 12 / 5 =
     * 2.
     */
    public static int getMzGridCentroidStep(double[] mzs) throws IOException {
        int count = mzs.length;

        if (count <= 1) {
            throw new IllegalArgumentException("Not enough points");
        }
        int minDiff = Integer.MAX_VALUE;
        for (int i = 0; i < count - 1; i++) {
            int diff = (int) (mzs[i + 1] - mzs[i]);
            if (diff < minDiff) {
                minDiff = diff;
            }
        }

        return minDiff / 5;
    }

    /**
     * Steps by baseUnit while below maxMZ and then always appends maxMZ, so the last gap can be
     * shorter. For example, unit 4 from 0 to 10 gives 0, 4, 8, 10. If minMZ ≥ maxMZ the result is
     * just {maxMZ}.
     */
    public static int[] generateRegularGrid(int baseUnit, int minMZ, int maxMZ) {
        IntArray intArray = new IntArray(1000);
        for (int i = minMZ; i < maxMZ; i += baseUnit) {
            intArray.add(i);
        }
        intArray.add(maxMZ);
        return intArray.getArray();
    }

    /**
     * Replaces any existing file and writes one CSV line per point: position, observed spacing,
     * and the spacing given by params at that position. mzDiffs must be at least as long as mzs.
     */
    public static void writeDiffs(String file, double[] mzs, double[] mzDiffs, double[] params) throws IOException {
        int count = mzs.length;

        File gridFile = new File(file);
        if (gridFile.exists()) {
            gridFile.delete();
        }
        gridFile.createNewFile();
        FileWriter fstream = new FileWriter(gridFile);
        BufferedWriter out = new BufferedWriter(fstream);

        PolynomialFunction polynomialFunction = new PolynomialFunction(params);
        for (int i = 0; i < count; i++) {
            out.write(String.valueOf(mzs[i]) + "," + String.valueOf(mzDiffs[i]) + "," + polynomialFunction.value(mzs[i]));
            out.newLine();
        }

        out.flush();
        out.close();
        fstream.close();
    }


    /**
     * Each step maps value to value + p(value) through polinomialFunc4, stopping once value
     * exceeds maxMZ. If the last point stays below maxMZ, maxMZ is appended. A start above maxMZ
     * yields an empty array.
     */
    @SuppressWarnings("RedundantCast")
    public static final double[] generateGridFromFunction(double[] params, double minMZ, double maxMZ) {
        ArrayList<Double> grid = new ArrayList<Double>(1000);

        double value = minMZ;
        try {
            int count = 0;
            while (value <= maxMZ) {
                grid.add(value);
                value = polinomialFunc4(params, value);
                // Stops a walk that never reaches maxMZ, as happens when the fitted spacing is
                // zero, negative or tiny.
                if (++count > 5000000) {
                    throw new RuntimeException("MZ Grid IS HUGE - Something wrong with data.");
                }
            }
            if (grid.size() > 0 && grid.get(grid.size() - 1) < maxMZ) {
                grid.add(maxMZ);
            }
        } catch (OutOfMemoryError e) {
            LOGGER.error("Can't generate grid. Probably, there is no enough points.", e);
            throw new RuntimeException(e);
        }

        int gridSize = grid.size();
        double[] doubleGrid = new double[gridSize];
        for (int i = 0; i < gridSize; i++) {
            doubleGrid[i] = grid.get(i);
        }
        return doubleGrid;
    }

    /**
     * Same walk on integer positions, but the cast truncates each step. A fitted spacing below 1
     * therefore leaves value unchanged, for example 1000 + 0.7 gives 1000, and the loop runs until
     * the count guard throws.
     */
    @SuppressWarnings("RedundantCast")
    public static final int[] generateGridFromFunction(double[] params, int minMZ, int maxMZ) {
        IntArray grid = new IntArray(1000);

        int value = minMZ;
        try {
            int count = 0;
            while (value <= maxMZ) {
                grid.add(value);
                value = (int) polinomialFunc4(params, value);
                if (++count > 5000000) {
                    throw new RuntimeException("MZ Grid IS HUGE - Something wrong with data.");
                }
            }
            if (grid.size() > 0 && grid.get(grid.size() - 1) < maxMZ) {
                grid.add(maxMZ);
            }
        } catch (OutOfMemoryError e) {
            LOGGER.error("Can't generate grid. Probably, there is no enough points.", e);
            throw new RuntimeException(e);
        }

        int gridSize = grid.size();
        int[] doubleGrid = new int[gridSize];
        for (int i = 0; i < gridSize; i++) {
            doubleGrid[i] = grid.get(i);
        }
        return doubleGrid;
    }

    /**
     * Returns x plus the polynomial spacing at x, so the result is the next grid position. For
     * params {0.01, 0, 0, 0, 0} and x = 100 it returns 100.01. A NaN cubic coefficient drops both
     * the cubic and quartic terms.
     */
    public static final double polinomialFunc4(double[] params, double x) {
        double a0 = params[0];
        double a1 = params[1];
        double a2 = params[2];
        double a3 = params[3];
        double a4 = params[4];

        double x2 = x * x;
        double d = a0 + a1 * x + a2 * x2;
        if (!Double.isNaN(a3)) {
            d = d + a3 * x2 * x;
            d = d + a4 * x2 * x2;
        }
        return x + d;
    }


    public static final double[] generateP4GridFunction(double[] mz, double[] deltaMZ) {
        return polinomialFitPower4(mz, deltaMZ, 4);
    }

    public static final double[] generateP4GridFunction(int[] mz, double[] deltaMZ) {
        return polinomialFitPower4(mz, deltaMZ, 4);
    }

    /**
     * Least squares polynomial fit.
     *
     * @param X     X values
     * @param Y     Y values
     * @param order Order of polynomial (e.g. 2 is quadratic)
     * @return Array of coefficients sorted in ascending order based on degree
     * (e.g. x^0, x^1, x^2, etc.)
     */
    private static double[] polinomialFitPower4(double[] X, double[] Y, int order) {
        // Builds the Vandermonde design matrix, whose row i is 1, X[i], X[i]², … up to X[i]^order.
        int size = X.length;
        double[][] dCols = new double[size][order + 1];
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < order + 1; j++) {
                dCols[i][j] = Math.pow(X[i], j);
            }
        }

        Matrix matrixA = new Matrix(dCols, size, order + 1);
        Matrix matrixY = new Matrix(Y, size);
        // Forms the square normal matrix AᵀA of size (order + 1) × (order + 1).
        Matrix matrixB = (matrixA.transpose().times(matrixA));
        // Solves the normal equations as (AᵀA)⁻¹ Aᵀ y. This gives the least-squares coefficients
        // as a single column.
        Matrix matrixC = ((matrixB.inverse()).times(matrixA.transpose()).times(matrixY));
        // Flattens the one-column result into a plain array, constant term first.
        return matrixC.getColumnPackedCopy();
    }

    /**
     * Least squares polynomial fit.
     *
     * @param X     X values
     * @param Y     Y values
     * @param order Order of polynomial (e.g. 2 is quadratic)
     * @return Array of coefficients sorted in ascending order based on degree
     * (e.g. x^0, x^1, x^2, etc.)
     */
    private static double[] polinomialFitPower4(int[] X, double[] Y, int order) {
        // Integer-position variant; each X value is widened to double by Math.pow, and the steps
        // match the double version.
        int size = X.length;
        double[][] dCols = new double[size][order + 1];
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < order + 1; j++) {
                dCols[i][j] = Math.pow(X[i], j);
            }
        }

        Matrix matrixA = new Matrix(dCols, size, order + 1);
        Matrix matrixY = new Matrix(Y, size);
        Matrix matrixB = (matrixA.transpose().times(matrixA));
        Matrix matrixC = ((matrixB.inverse()).times(matrixA.transpose()).times(matrixY));
        return matrixC.getColumnPackedCopy();
    }
}
