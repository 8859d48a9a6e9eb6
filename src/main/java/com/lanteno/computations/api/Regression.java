package com.lanteno.computations.api;

public class Regression {

    /**
     * Regression of a signal with another signal that is shifted and scaled
     * Finds optimal scale parameter for the best fit to base signal
     * @param baseSignal base signal for a regression
     * @param amplifiedSignal signal to fit to a baseline
     * @param shiftForAmplified shift of a signal to best fit the base signal
     * @return scale to match best fit of signal with baseline
     */
    public static float fitAmplification(float[] baseSignal, float[] amplifiedSignal, int shiftForAmplified){
        //cross correlation coefficient
        final int firstCommonBaseIndex = Math.max(0, shiftForAmplified);
        // Covers only the overlapping indices once the amplified signal is shifted; a negative
        // shift moves it left.
        final int lastCommonBaseIndex = Math.min(baseSignal.length, amplifiedSignal.length + shiftForAmplified);

        double VD = 0;
        double DQ = 0;
        for(int i = firstCommonBaseIndex; i < lastCommonBaseIndex; i++){
            final double d = amplifiedSignal[i - shiftForAmplified];
            final double v = baseSignal[i];
            VD += v*d;
            DQ += d*d;
        }

        // Least-squares scale minimising sum (v - a*d)^2, i.e. VD/DQ. With no overlap or an
        // all-zero signal this falls back to 1.
        final float optimalA = DQ != 0 ? (float) (VD/DQ) : 1;
        return optimalA;
    }

    /**
     * Regression of a signal with another signal that is shifted and scaled
     * Finds optimal scale parameter for the best fit to base signal
     * @param baseSignal base signal for a regression
     * @param amplifiedSignal signal to fit to a baseline
     * @param shiftForAmplified shift of a signal to best fit the base signal
     * @return scale to match best fit of signal with baseline
     */
    public static double fitAmplification(double[] baseSignal, double[] amplifiedSignal, int shiftForAmplified){
        //cross correlation coefficient
        final int firstCommonBaseIndex = Math.max(0, shiftForAmplified);
        final int lastCommonBaseIndex = Math.min(baseSignal.length, amplifiedSignal.length + shiftForAmplified);

        double VD = 0;
        double DQ = 0;
        for(int i = firstCommonBaseIndex; i < lastCommonBaseIndex; i++){
            final double d = amplifiedSignal[i - shiftForAmplified];
            final double v = baseSignal[i];
            VD += v*d;
            DQ += d*d;
        }

        final double optimalA = DQ != 0 ? (VD/DQ) : 1;
        return optimalA;
    }

    /**
     * Calculates the cosine of angle between base signal and shifted and amplified signal
     * by calculating inner products of these signals. Amplification value ampl is required
     * to avoid recalculation of amplitude.
     * @param baseSignal base signal
     * @param amplifiedSignal signal to compare with the base signal
     * @param ampl amplification applied to the signal
     * @param shiftForAmplified shift of the signal relative to the base signal
     * @return cosine of the angle between the two signals, 0 if either is zero
     */
    public static double innerProductCosine(double[] baseSignal, double[] amplifiedSignal, double ampl, int shiftForAmplified){
        //cross correlation coefficient
        final int firstCommonBaseIndex = Math.max(0, shiftForAmplified);
        final int lastCommonBaseIndex = Math.min(baseSignal.length, amplifiedSignal.length + shiftForAmplified);

        double I=0;
        double B=0;
        double A=0;
        for(int i=firstCommonBaseIndex; i<lastCommonBaseIndex; i++){
            final double b=baseSignal[i];
            // Multiplying by a positive ampl does not change the cosine; a negative ampl flips its
            // sign.
            final double a=amplifiedSignal[i - shiftForAmplified]*ampl;
            I+=b*a;
            B+=b*b;
            A+=a*a;
        }

        final double denSq = B*A;
        //calculate the cosine of the angle between two vectors
        final double cosA = denSq == 0 ? 0 : I/Math.sqrt(denSq);
        return cosA;
    }

    public static float average(float[] data){
        double av=0;
        for(double v: data) av+=v;
        return data.length == 0 ? 0 : (float) (av/data.length);
    }

    public static float stdDev(float[] data, float average){
        double s=0;
        for(float v: data) {
            double diff = v-average;
            s+=diff*diff;
        }
        // Population standard deviation (divides by n, not n-1); 0 for empty input.
        return data.length==0 ? 0 : (float) Math.sqrt(s/data.length);
    }

    public static float getWindowedAverage(float[] data, int center, int width){
        // Window is centre ± width/2, clipped to the array bounds. If the clipped range is empty,
        // this divides by zero or a negative count.
        int i0 = Math.max(0, center-width/2);
        int i1 = Math.min(data.length, center+width/2 + 1);

        double av=0;

        for(int i=i0; i<i1; i++) av+=data[i];
        return (float) (av/(i1-i0));
    }

    public static float[] getMinMax(float[] data){
        float minV = Float.MAX_VALUE;
        // For empty input this returns {MAX_VALUE, -MAX_VALUE}, i.e. min > max.
        float maxV = -Float.MAX_VALUE;

        for(float v: data) {
            if(v>maxV) maxV=v;
            if(v<minV) minV=v;
        }
        return new float[]{minV, maxV};
    }

}
