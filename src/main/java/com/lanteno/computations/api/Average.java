package com.lanteno.computations.api;

public class Average {
    /**
     * Create a Gauss kernel controlled by sigma parameter
     * @param sigma positive consolidation parameter
     * @return an array of kernel values
     */
    public static float[] createGaussKernel(float sigma){
        if(sigma <=0)
            throw new IllegalArgumentException("sigma should be >0");
        // The span covers about four sigma on each side; OR with 1 forces it odd so a single
        // centre element exists. For sigma 1.5, 12|1 gives 13 and the centre is 6.
        final int span = (int) (sigma*4*2f)|1;
        final int center = span/2;
        final float[] w = new float[span];
        for (int i = 0; i < span; i++){
            float a = (float)(i-center)/sigma;
            // Weights are not normalised; the peak is 1 at the centre, and average() divides by
            // the summed weights.
            w[i] = (float) Math.exp(-a*a*0.5);
    }
        return w;
    }

    /**
     * Average data using gaussian kernel
     * @param data input data to average
     * @param kernel kernel for averaging
     * @return averaged data
     */
    public static float[] average(float[] data, float[] kernel){
        final float[] averaged = new float[data.length];
        for (int i = 0; i < data.length; i++) {

            // Near the edges the kernel is clipped to the part overlapping the data, and the
            // result is divided by the clipped weight sum.
            int i0 = i - kernel.length/2;
            int j0 = 0;
            if(i0 < 0) { j0 = -i0; i0 = 0; }

            int i1 = i + kernel.length/2;
            int j1 = kernel.length - 1;
            if(i1 >= data.length) { j1 = kernel.length - 1 - (data.length - i1 + 1); }

            double s = 0, sw=0;
            // The _i bound stops the right-edge overrun, since j1 is not clipped tightly when i1
            // runs past the end.
            for (int j = j0, _i=i0; j <= j1 && _i < data.length; j++, _i++) {
                final float v = data[_i];
                final float k = kernel[j];
                s+=v*k;
                sw+=k;
            }
            averaged[i] = (float) (s/sw);
        }
        return averaged;
    }

    public static float mean(float[] data){
        // An empty array returns 0, not NaN.
        if(data.length == 0) return 0;
        double s = 0;
        for (float v : data) {
            s+=v;
        }
        return (float) (s/data.length);
    }

}
