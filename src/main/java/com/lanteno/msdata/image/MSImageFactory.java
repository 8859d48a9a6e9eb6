/*
 * Builds an MSImage for an MSGrid: it picks the short, int or float implementation from the grid's
 * image type and returns it behind a dynamic proxy that also implements SparseDataContainer.
 * PassthroughInvocationHandler forwards every call to its current target. Before readIntensities
 * or readAllIntensities runs, it reads the chunk file header, and when both counts are negative it
 * swaps the target for the sparse variant built from the same grid, so the data goes into the
 * right kind of object.
 */
package com.lanteno.msdata.image;

import com.lanteno.common.io.FileChannelHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.channels.FileChannel;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class MSImageFactory {

    private final static Logger LOGGER = Logger.getLogger(MSImageFactory.class);

    /**
     * Any other image type, including null, ends in RuntimeException because equals is called on
     * the constants.
     */
    public static MSImage forGrid(MSGrid grid) {
        MSImageType imageType = grid.getImageType();
        if (MSImageType.SHORT_IMAGE.equals(imageType)) {
            return shortProxy(grid);
        } else if (MSImageType.INT_IMAGE.equals(imageType)) {
            return intProxy(grid);
        } else if (MSImageType.FLOAT_IMAGE.equals(imageType)) {
            return floatProxy(grid);
        } else {
            throw new RuntimeException("Unknown image type: " + imageType);
        }
    }

    private static MSImage shortProxy(MSGrid grid) {
        return simpleProxy(
                MSImage.class,
                new PassthroughInvocationHandler(new MSImageShort(grid), grid),
                SparseDataContainer.class
        );
    }

    private static MSImage intProxy(MSGrid grid) {
        return simpleProxy(
                MSImage.class,
                new PassthroughInvocationHandler(new MSImageInt(grid), grid),
                SparseDataContainer.class
        );
    }

    private static MSImage floatProxy(MSGrid grid) {
        return simpleProxy(
                MSImage.class,
                new PassthroughInvocationHandler(new MSImageFloat(grid), grid),
                SparseDataContainer.class
        );
    }

    public static class PassthroughInvocationHandler implements InvocationHandler {

        /**
         * Mutable, because updateImageType may replace it; callers only ever see the proxy, so the
         * swap is invisible to them.
         */
        private MSImage target;
        private final MSGrid sourceGrid;
        /**
         * Set only by readIntensities; readAllIntensities leaves it false, so the header is read
         * again on every readAllIntensities call until a readIntensities call occurs.
         */
        private boolean typeDetermined = false;

        public PassthroughInvocationHandler(MSImage target, MSGrid sourceGrid) {
            this.target = target;
            this.sourceGrid = sourceGrid;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // For both methods args[0] is the chunk File.
            if (!typeDetermined && method.getName().equals("readIntensities")) {
                updateImageType(args[0]);
                typeDetermined = true;
            } else if (!typeDetermined && method.getName().equals("readAllIntensities")) {
                updateImageType(args[0]);
            }
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        // Negative RT and MZ counts in the chunk header mark a sparse chunk
        private void updateImageType(Object arg) throws IOException {
            // Opens the file separately just for the header and closes it with try-with-resources
            // before the real read reopens it. Header -1, -1 on a short image gives
            // MSImageShortSparse; -1, 50 throws IllegalArgumentException; two non-negative counts
            // keep the dense target.
            File file = (File) arg;
            try (FileChannel inputChannel = new FileInputStream(file).getChannel()) {
                int rtCount = FileChannelHelper.readInt(inputChannel);
                int mzCount = FileChannelHelper.readInt(inputChannel);
                if (rtCount < 0 && mzCount < 0) {
                    if (target instanceof MSImageShort) {
                        target = new MSImageShortSparse(sourceGrid);
                    } else if (target instanceof MSImageFloat) {
                        target = new MSImageFloatSparse(sourceGrid);
                    } else if (target instanceof MSImageInt) {
                        target = new MSImageIntSparse(sourceGrid);
                    } else {
                        throw new IllegalStateException("Unknown type of sparse chunk passed. RT count = "
                                + rtCount + ", MZ count = " + mzCount +
                                ". Original image type = " + target.getClass().getName() + " File = " + file.getAbsolutePath());
                    }
                    LOGGER.debug("Updated the image type to " + target.getClass().getName() + " based on the chunk file at " + file.getAbsolutePath());
                } else if (rtCount < 0 || mzCount < 0) {
                    throw new IllegalArgumentException("Illegal chunk passed to read intensities. RT count = " + rtCount + ", MZ count = " + mzCount);
                }
            }
        }
    }


    /**
     * Duplicates are removed because Proxy.newProxyInstance rejects a repeated interface; every
     * interface must be visible from iface's class loader.
     */
    private static <T> T simpleProxy(Class<? extends T> iface, InvocationHandler handler, Class<?>... otherIfaces) {

        final Class<?>[] allInterfaces = Stream.concat(Stream.of(iface), Stream.of(otherIfaces))
                .distinct()
                .toArray(Class[]::new);

        @SuppressWarnings("unchecked")
        final T t = (T) Proxy.newProxyInstance(
                iface.getClassLoader(),
                allInterfaces,
                handler
        );
        return t;
    }
}
