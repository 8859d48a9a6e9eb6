/*
 * FFT routines. four1 transforms nn complex values stored as interleaved real and imaginary floats
 * in place. realft treats n real values as n/2 complex points, runs four1, and then untangles the
 * result. getTransformedValues splits realft's packed output into real or imaginary parts. A sine
 * table built once at class load feeds four1's twiddle factors.
 */
package com.lanteno.msdata.utils;

public class FourierTransformation {

    private static final double PI2 = 2 * Math.PI;
    /**
     * The system property sets both the table length and MAX_POINTS = 2^size. With the default 32,
     * Math.pow gives 2^32, and the int cast saturates it to Integer.MAX_VALUE.
     */
    private static final int PREDEFINED_SIN_ARRAY_SIZE = Integer.getInteger("ipp.fft.array.size", 32);
    private static final int MAX_POINTS = (int) Math.pow(2, PREDEFINED_SIN_ARRAY_SIZE);
    private static float[] sinArray = null;

    static {
        sinArray = new float[PREDEFINED_SIN_ARRAY_SIZE];
        double forFFT = 2.0;
        // Entry i holds sin(2π/2^(i+1)): entry 0 is sin(π)≈0, entry 1 is sin(π/2)=1, and entry 2
        // is sin(π/4).
        for (int i = 0; i < PREDEFINED_SIN_ARRAY_SIZE; i++) {
            double div = PI2 / forFFT;
            sinArray[i] = (float)Math.sin(div);
            forFFT *= 2.0;
        }
    }

    private static void swap2(float[] items, int firstId, int secondId) {
        float temp = items[firstId];
        items[firstId] = items[secondId];
        items[secondId] = temp;
    }

    private static float[] four1(float[] data, int nn, int isign) {
        int size = data.length;
        if (size != ((size >> 1) << 1)) {
            throw new RuntimeException("array size (" + size + ") is not a power of 2");
        }
        int n = nn << 1;
        if (n > MAX_POINTS) {
            throw new RuntimeException("number of points (" + nn + ") is bigger than maximum - " + MAX_POINTS);
        }

        int i, j;
        int m, mmax, istep;
        float tempr, tempi;
        double wtemp, wr, wpr, wpi, wi;
        j = 1;
        // Bit-reversal reordering. j tracks the bit-reversed position of pair i in 1-based terms,
        // and the j > i test swaps each pair only once.
        for (i = 1; i < n; i += 2) {
            if (j > i) {
                swap2(data, j - 1, i - 1);
                swap2(data, j, i);
            }
            m = nn;
            while (m >= 2 && j > m) {
                j -= m;
                m >>= 1;
            }
            j += m;
        }
        mmax = 2;
        int stepCnt = 1;
        while (n > mmax) {
            istep = mmax << 1;

            // precomputed sines replace sin(0.5*theta) and sin(theta)
            if (isign == 1) {
                // With mmax = 2^stepCnt, sinArray[stepCnt] is sin(π/mmax). On the first pass
                // (mmax=2, stepCnt=1) this reads 1 and sin(π)=0.
                wtemp = sinArray[stepCnt];
                wpi = sinArray[stepCnt - 1];
            } else {
                wtemp = -sinArray[stepCnt];
                wpi = -sinArray[stepCnt - 1];
            }
            // wpr equals cos θ − 1, so the updates at the end of the m loop rotate (wr, wi) by θ
            // each step without calling sin or cos.
            wpr=-2.0*(wtemp*wtemp);
            wr = 1.0; wi = 0.0;

            for (m = 1; m < mmax; m = m+2) {
                // Butterfly: the element mmax slots ahead is multiplied by the twiddle (wr, wi),
                // then subtracted from and added to element i.
                for (i = m; i <= n; i += istep) {
                    j=i+mmax;
                    tempr=(float)wr*data[j-1]-(float)wi*data[j];
                    tempi=(float)wr*data[j]+(float)wi*data[j-1];
                    data[j-1]=data[i-1]-tempr;
                    data[j]=data[i]-tempi;
                    data[i-1] += tempr;
                    data[i] += tempi;
                }
                wtemp=wr;
                wr=wr*wpr-wi*wpi+wr;
                wi=wi*wpr+wtemp*wpi+wi;
            }
            mmax = istep;
            stepCnt++;
        }
        return data;
    }

    // Real-valued FFT in place: isign == 1 is forward, otherwise inverse scaled by 2/n
    public static final float[] realft(float[] data, int n, int isign) {
        float c1 = .5f, c2;
        float h1r, h1i, h2r, h2i;
        float wr, wi, wpr, wpi, wtemp;
        double theta;
        int i, i1, i2, i3, i4, np3;

        // θ = 2π/n, e.g. π/4 for n=8. The inverse branch negates it and skips the first four1
        // call, because that call happens after untangling.
        theta = Math.PI / (n >> 1);
        if (isign == 1) {
            c2 = -.5f;
            four1(data, n >> 1, 1);
        } else {
            c2 = 0.5f;
            theta = -theta;
        }
        wtemp = (float) Math.sin(0.5 * theta);
        wpr = -2.0f * wtemp * wtemp;
        wpi = (float) Math.sin(theta);
        wr = 1.0f + wpr;
        wi = wpi;
        np3 = n + 1;
        // Pairs bin i with its mirror bin using zero-based slots. For n=8 the only pass is i=2,
        // giving i1=2, i2=3, i3=6 and i4=7.
        for (i = 2; i <= (n >> 2); i++) {
            i4 = 1 + (i3 = np3 - (i2 = 1 + (i1 = i + i - 2)));
            h1r = c1 * (data[i1] + data[i3]);
            h1i = c1 * (data[i2] - data[i4]);
            h2r = -c2 * (data[i2] + data[i4]);
            h2i = c2 * (data[i1] - data[i3]);
            data[i1] = h1r + wr * h2r - wi * h2i;
            data[i2] = h1i + wr * h2i + wi * h2r;
            data[i3] = h1r - wr * h2r + wi * h2i;
            data[i4] = -h1i + wr * h2i + wi * h2r;
            wr = (wtemp = wr) * wpr - wi * wpi + wr;
            wi = wi * wpr + wtemp * wpi + wi;
        }
        // The forward result packs the zero-frequency term into data[0] and the highest-frequency
        // real term into data[1].
        if (isign == 1) {
            data[0] = (h1r = data[0]) + data[1];
            data[1] = h1r - data[1];
        } else {
            data[0] = c1 * ((h1r = data[0]) + data[1]);
            data[1] = c1 * (h1r - data[1]);
            four1(data, n >> 1, -1);

            // Together with c1 = 0.5, this scaling makes a forward call followed by an inverse
            // call return the input up to rounding.
            float coeff = (float)2.0/n;
            for (int k=0; k<n; k++) {
                data[k] *= coeff;
            }
        }
        return data;
    }

    /**
     * For size 8 the real part comes out as [d0,d2,d4,d6,d1], and the imaginary part as
     * [0,d3,d5,d7,0]. Both end terms of the imaginary result are zero, because those frequencies
     * have no imaginary part in this layout.
     */
    public static float[] getTransformedValues(float[] data, boolean realPart) {
        int size = data.length;
        int resultSize = (size>>1) + 1;
        float[] result = new float[resultSize];
        int cnt = 0;
        int startValue = 0;

        if (!realPart) {
            cnt = 1;
            startValue = 3;
        }

        for (int i = startValue; i < size; i += 2) {
            result[cnt++] = data[i];
        }
        if (realPart) {
            result[resultSize-1] = data[1];
        } else {
            result[0] = (float)0.0;
        }
        return result;
    }
}
