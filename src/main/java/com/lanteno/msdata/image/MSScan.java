/*
 * Holds one mass spectrum as an integer m/z array paired index by index with intensities, kept in
 * whichever of its float, short or int arrays imageType names. Constructors and setIntensities set
 * imageType from the array type, and the intensity getters, reducers and I/O methods branch on it,
 * so imageType and the filled array must stay in step. reduceSize drops zero-intensity points in
 * place before writeMs2 Snappy-compresses the m/z and intensity arrays to a file channel. readMs2
 * reads them back with the byte lengths the writer returned, or rebuilds m/z from an MzGrid and
 * unpacks grid-aligned intensities.
 */
package com.lanteno.msdata.image;

import com.lanteno.common.io.FileChannelHelper;
import com.lanteno.common.utils.Coercion;
import com.lanteno.common.utils.array.ArrayInterface;
import com.lanteno.common.utils.array.FloatArray;
import com.lanteno.common.utils.array.IntArray;
import com.lanteno.common.utils.array.ShortArray;
import com.lanteno.msdata.services.Interpolator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.xerial.snappy.Snappy;

public class MSScan {

	/**
	 * No arrays exist until readMs2 or the setters fill them; readMs2 picks its decoder from the
	 * imageType given here.
	 */
	public MSScan(DataType dataType, MSImageType imageType) {
		this.dataType = dataType;
		this.imageType = imageType;
	}

	/**
	 * Any ArrayInterface that is neither IntArray nor FloatArray is cast to ShortArray, so another
	 * implementation throws ClassCastException.
	 */
	public MSScan(DataType dataType, int[] mzs, ArrayInterface intensities) {
		this.dataType = dataType;
		this.mzs = mzs;
		if (intensities instanceof IntArray) {
			this.intensitiesInt = ((IntArray) intensities).getArray();
			imageType = MSImageType.INT_IMAGE;
		} else if (intensities instanceof FloatArray) {
			this.intensitiesFloat = ((FloatArray) intensities).getArray();
			imageType = MSImageType.FLOAT_IMAGE;
		} else {
			this.intensitiesShort = ((ShortArray) intensities).getArray();
			imageType = MSImageType.SHORT_IMAGE;
		}
	}

	public MSScan(DataType dataType, int[] mzs, float[] intensities) {
		this.dataType = dataType;
		this.mzs = mzs;
		this.intensitiesFloat = intensities;
		imageType = MSImageType.FLOAT_IMAGE;
	}
														  
	public MSScan(DataType dataType, int[] mzs, short[] intensities) {
		this.dataType = dataType;
		this.mzs = mzs;
		this.intensitiesShort = intensities;
		imageType = MSImageType.SHORT_IMAGE;
	}

	public MSScan(DataType dataType, int[] mzs, int[] intensities) {
		this.dataType = dataType;
		this.mzs = mzs;
		this.intensitiesInt = intensities;
		imageType = MSImageType.INT_IMAGE;
	}


	/**
	 * Also stores tic, bpiMz and bpiIntensity as given; nothing in this class derives them from
	 * the arrays.
	 */
	public MSScan(DataType dataType, int[] mzs, float[] intensities, float tic, int bpiMz, float bpiIntensity) {
		this(dataType, mzs, intensities);
		this.tic = tic;
		this.bpiMz = bpiMz;
		this.bpiIntensity = bpiIntensity;
	}

	public MSScan(DataType dataType, int[] mzs, short[] intensities, float tic, int bpiMz, float bpiIntensity) {
		this(dataType, mzs, intensities);
		this.tic = tic;
		this.bpiMz = bpiMz;
		this.bpiIntensity = bpiIntensity;
	}

	public MSScan(DataType dataType, int[] mzs, int[] intensities, float tic, int bpiMz, float bpiIntensity) {
		this(dataType, mzs, intensities);
		this.tic = tic;
		this.bpiMz = bpiMz;
		this.bpiIntensity = bpiIntensity;
	}

	/**
	 * Wraps the array that imageType names in the matching ArrayInterface type.
	 */
	public ArrayInterface getIntensities() {
		if (imageType == MSImageType.FLOAT_IMAGE) {
			return new FloatArray(intensitiesFloat);
		} else if(imageType == MSImageType.INT_IMAGE){
			return new IntArray(intensitiesInt);
		} else {
			return new ShortArray(intensitiesShort);
		}
	}

	/**
	 * Anything other than float[] or short[] is cast to int[] and throws ClassCastException if it
	 * is not one. Arrays of the previous type keep their contents, but imageType now points at the
	 * new one.
	 */
	public void setIntensities(Object intensities) {
		if (intensities instanceof float[]) {
			this.intensitiesFloat = (float[]) intensities;
			imageType = MSImageType.FLOAT_IMAGE;
		} else if (intensities instanceof short[]) {
			this.intensitiesShort = (short[]) intensities;
			imageType = MSImageType.SHORT_IMAGE;
		} else {
			this.intensitiesInt = (int[]) intensities;
			imageType = MSImageType.INT_IMAGE;
		}
	}

	/**
	 * Counts intensities, not m/z values; the two agree only while the arrays stay parallel.
	 */
	public int getPacketCount() {
		if (imageType == MSImageType.FLOAT_IMAGE) {
			return intensitiesFloat.length;
		} else if (imageType == MSImageType.INT_IMAGE) {
			return intensitiesInt.length;
		} else {
			return intensitiesShort.length;
		}
	}

	/**
	 * Does nothing when mzs is null. PROFILE data keeps zeros that border signal, and any other
	 * dataType keeps only positive points.
	 */
	public void reduceSize() {
		if (mzs != null) {
			if (dataType == DataType.PROFILE) { //Profile
				if (imageType == MSImageType.FLOAT_IMAGE) {
					reduceProfileDataSizeFloat();
				} else if (imageType == MSImageType.INT_IMAGE) {
					reduceProfileDataSizeInt();
				} else {
					reduceProfileDataSizeShort();
				}
			} else { //Centroid
				if (imageType == MSImageType.FLOAT_IMAGE) {
					reduceCentroidDataSizeFloat();
				} else if (imageType == MSImageType.INT_IMAGE) {
					reduceCentroidDataSizeInt();
				} else {
					reduceCentroidDataSizeShort();
				}
			}
		}
	}

	/**
	 * Keeps only positive intensities and their m/z values.
	 */
	private void reduceCentroidDataSizeInt() {
		int newInd = 0;
		int size = mzs.length;
		// An empty scan keeps its arrays as they are.
		if (size > 0) {
			int intensity;
			for (int i = 0; i < size; i++) {
				intensity = intensitiesInt[i];
				if (intensity > 0) {
					intensitiesInt[newInd] = intensity;
					mzs[newInd] = mzs[i];
					newInd++;
				}
			}
			// Trims both arrays to the kept count: intensities [0, 5, 0, 3] leave [5, 3] with
			// their matching m/z values.
			int[] intensityArray = new int[newInd];
			System.arraycopy(intensitiesInt, 0, intensityArray, 0, newInd);
			intensitiesInt = intensityArray;
			int[] mzArray = new int[newInd];
			System.arraycopy(mzs, 0, mzArray, 0, newInd);
			mzs = mzArray;
		}
	}

	/**
	 * Same filter as the int version; NaN fails the > 0 test and is dropped too.
	 */
	private void reduceCentroidDataSizeFloat() {
		int newInd = 0;
		int size = mzs.length;
		if (size > 0) {
			float intensity;
			for (int i = 0; i < size; i++) {
				intensity = intensitiesFloat[i];
				if (intensity > 0) {
					intensitiesFloat[newInd] = intensity;
					mzs[newInd] = mzs[i];
					newInd++;
				}
			}
			float[] intensityArray = new float[newInd];
			System.arraycopy(intensitiesFloat, 0, intensityArray, 0, newInd);
			intensitiesFloat = intensityArray;
			int[] mzArray = new int[newInd];
			System.arraycopy(mzs, 0, mzArray, 0, newInd);
			mzs = mzArray;
		}
	}

	/**
	 * Same filter on short intensities; negative values are dropped along with zeros.
	 */
	private void reduceCentroidDataSizeShort() {
		int newInd = 0;
		int size = mzs.length;
		if (size > 0) {
			short intensity;
			for (int i = 0; i < size; i++) {
				intensity = intensitiesShort[i];
				if (intensity > 0) {
					intensitiesShort[newInd] = intensity;
					mzs[newInd] = mzs[i];
					newInd++;
				}
			}
			short[] intensityArray = new short[newInd];
			System.arraycopy(intensitiesShort, 0, intensityArray, 0, newInd);
			intensitiesShort = intensityArray;
			int[] mzArray = new int[newInd];
			System.arraycopy(mzs, 0, mzArray, 0, newInd);
			mzs = mzArray;
		}
	}

	/**
	 * Drops each zero whose neighbours on both sides are also zero, so runs of zeros shrink to the
	 * zeros next to signal and peak edges survive. The point before index 0 counts as zero.
	 * Example: [0,0,0,4,0,0,0] keeps indices 2, 3 and 4, giving [0,4,0].
	 */
	private void reduceProfileDataSizeInt() {
		int newInd = 0;
		int size = mzs.length;
		if (size > 0) {
			int prevIntensitiy = 0;
			int intensitiy = intensitiesInt[0];
			int nextIntensitiy;
			// Writes at newInd never pass the read index i, and the original neighbour values are
			// held in locals, so overwriting earlier slots does not disturb values still to be
			// read.
			for (int i = 0; i < size - 1; i++) {
				nextIntensitiy = intensitiesInt[i + 1];
				if (intensitiy == 0 && prevIntensitiy == 0 && nextIntensitiy == 0) {
					prevIntensitiy = intensitiy;
					intensitiy = nextIntensitiy;
					continue;
				} else {
					intensitiesInt[newInd] = intensitiy;
					mzs[newInd] = mzs[i];
					prevIntensitiy = intensitiy;
					intensitiy = nextIntensitiy;
					newInd++;
				}
			}
			// The loop stops before the last point, which is kept only when positive, so [3,0]
			// reduces to [3].
			if (intensitiesInt[size - 1] > 0) {
				intensitiesInt[newInd] = intensitiesInt[size - 1];
				mzs[newInd] = mzs[size - 1];
				newInd++;
			}
			int[] intensityArray = new int[newInd];
			System.arraycopy(intensitiesInt, 0, intensityArray, 0, newInd);
			intensitiesInt = intensityArray;
			int[] mzArray = new int[newInd];
			System.arraycopy(mzs, 0, mzArray, 0, newInd);
			mzs = mzArray;
		}
	}

	/**
	 * Applies the same neighbour rule as reduceProfileDataSizeInt to float intensities, with exact
	 * comparisons against 0.
	 */
	private void reduceProfileDataSizeFloat() {
		int newInd = 0;
		int size = mzs.length;
		if (size > 0) {
			float prevIntensitiy = 0;
			float intensitiy = intensitiesFloat[0];
			float nextIntensitiy;
			for (int i = 0; i < size - 1; i++) {
				nextIntensitiy = intensitiesFloat[i + 1];
				if (intensitiy == 0 && prevIntensitiy == 0 && nextIntensitiy == 0) {
					prevIntensitiy = intensitiy;
					intensitiy = nextIntensitiy;
					continue;
				} else {
					intensitiesFloat[newInd] = intensitiy;
					mzs[newInd] = mzs[i];
					prevIntensitiy = intensitiy;
					intensitiy = nextIntensitiy;
					newInd++;
				}
			}
			if (intensitiesFloat[size - 1] > 0) {
				intensitiesFloat[newInd] = intensitiesFloat[size - 1];
				mzs[newInd] = mzs[size - 1];
				newInd++;
			}
			float[] intensityArray = new float[newInd];
			System.arraycopy(intensitiesFloat, 0, intensityArray, 0, newInd);
			intensitiesFloat = intensityArray;
			int[] mzArray = new int[newInd];
			System.arraycopy(mzs, 0, mzArray, 0, newInd);
			mzs = mzArray;
		}
	}

	/**
	 * Applies the same neighbour rule to short intensities; a negative last point is dropped like
	 * a zero.
	 */
	private void reduceProfileDataSizeShort() {
		int newInd = 0;
		int size = mzs.length;
		if (size > 0) {
			short prevIntensitiy = 0;
			short intensitiy = intensitiesShort[0];
			short nextIntensitiy;
			for (int i = 0; i < size - 1; i++) {
				nextIntensitiy = intensitiesShort[i + 1];
				if (intensitiy == 0 && prevIntensitiy == 0 && nextIntensitiy == 0) {
					prevIntensitiy = intensitiy;
					intensitiy = nextIntensitiy;
					continue;
				} else {
					intensitiesShort[newInd] = intensitiy;
					mzs[newInd] = mzs[i];
					prevIntensitiy = intensitiy;
					intensitiy = nextIntensitiy;
					newInd++;
				}
			}
			if (intensitiesShort[size - 1] > 0) {
				intensitiesShort[newInd] = intensitiesShort[size - 1];
				mzs[newInd] = mzs[size - 1];
				newInd++;
			}
			short[] intensityArray = new short[newInd];
			System.arraycopy(intensitiesShort, 0, intensityArray, 0, newInd);
			intensitiesShort = intensityArray;
			int[] mzArray = new int[newInd];
			System.arraycopy(mzs, 0, mzArray, 0, newInd);
			mzs = mzArray;
		}
	}

	/**
	 * Scales every m/z by the ratio and truncates toward zero: 100003 * 1.00001 = 100004.00003
	 * becomes 100004. A ratio of exactly 1.0 skips the loop; otherwise a null mzs throws
	 * NullPointerException.
	 */
	public void calibrateMz(double calibrationRatio) {
		if (calibrationRatio != 1.0) {
			for (int i = 0; i < this.mzs.length; i++) {
				mzs[i] = (int) (mzs[i] * calibrationRatio);
			}
		}
	}

	public int[] getMzs() {
		return mzs;
	}

	public void setMzs(int[] mzs) {
		this.mzs = mzs;
	}

	public float getTic() {
		return tic;
	}

	public void setTic(float tic) {
		this.tic = tic;
	}

	public double getBpiMz() {
		return bpiMz;
	}

	/**
	 * The intensity arrives as an int and is stored widened to float.
	 */
	public void setBpi(int bpiMz, int bpiIntensity) {
		this.bpiMz = bpiMz;
		this.bpiIntensity = bpiIntensity;
	}

	public float getBpiIntensity() {
		return bpiIntensity;
	}

	/**
	 * For a float scan this returns the field itself, so changes to the returned array change the
	 * scan.
	 */
	public float[] getIntensitiesFloat() {
		if (imageType == MSImageType.FLOAT_IMAGE) {
			return intensitiesFloat;
		} else if (imageType == MSImageType.INT_IMAGE) {
			return Coercion.floatArray(intensitiesInt);
		} else {
			return Coercion.floatArray(intensitiesShort);
		}
	}

	public short[] getIntensitiesShort() {
		if (imageType == MSImageType.SHORT_IMAGE) {
			return intensitiesShort;
		} else if (imageType == MSImageType.INT_IMAGE) {
			return Coercion.shortArray(intensitiesInt);
		} else {
			return Coercion.shortArray(intensitiesFloat);
		}
	}

	public int[] getIntensitiesInt() {
		if (imageType == MSImageType.INT_IMAGE) {
			return intensitiesInt;
		} else if (imageType == MSImageType.FLOAT_IMAGE) {
			return Coercion.intArray(intensitiesFloat);
		} else {
			return Coercion.intArray(intensitiesShort);
		}
	}

	/**
	 * Writes the intensities as floats, converting them for other image types. The loop
	 * covers every point.
	 */
	public void writeTxt(File file) throws IOException {
		int i;
		int count = mzs.length;
		// Any existing file is deleted and recreated, so the output replaces it.
		if (file.exists()) {
			file.delete();
		}
		file.createNewFile();
		FileWriter fstream = new FileWriter(file);
		BufferedWriter out = new BufferedWriter(fstream);
		float[] intensities = getIntensitiesFloat();
		for (i = 0; i < count; i++) {
			// Each line holds the m/z value, a tab, then the float intensity.
			out.write(mzs[i] + "\t" + intensities[i]);
			out.newLine();
		}
		out.close();
	}

	/**
	 * Shortens the scan's own arrays through reduceSize before compressing them. Writes the m/z
	 * bytes, then the intensity bytes, and returns their byte lengths as [m/z, intensity];
	 * readMs2(FileChannel, int, int) needs both, in that order, to read the blocks back.
	 */
	public int[] writeMs2(FileChannel outChannel) throws IOException {
		
		int[] arrayLengths = new int[2];
		reduceSize();
		
		byte[] comressedMzs = Snappy.compress(mzs);
		FileChannelHelper.writeByteArray(outChannel, comressedMzs);
		arrayLengths[0] = comressedMzs.length;
		
		byte[] compressedIntensities;
		if (imageType == MSImageType.INT_IMAGE) {
			compressedIntensities = Snappy.compress(intensitiesInt);
		} else if (imageType == MSImageType.FLOAT_IMAGE) {
			compressedIntensities = Snappy.compress(intensitiesFloat);
		} else {
			compressedIntensities = Snappy.compress(intensitiesShort);
		}
		FileChannelHelper.writeByteArray(outChannel, compressedIntensities);
		arrayLengths[1] = compressedIntensities.length;
		
		return arrayLengths;
	}
	
	
	/**
	 * Writes only intensities, resampled onto mzGrid by Interpolator and packed by the matching
	 * MSImage type's reduceAndCompressArray. No m/z values are written because readMs2 rebuilds
	 * them from the grid, and the result is whatever writeByteArray returns.
	 */
	public int writeMs2(FileChannel outChannel, int[] mzGrid) throws IOException {
		
		
		byte[] compressedIntensities;
		if (imageType == MSImageType.INT_IMAGE) {
			int[] intensities = Interpolator.interpolateMz(mzs, intensitiesInt, mzGrid);
			compressedIntensities = MSImageInt.reduceAndCompressArray(intensities);
		} else if (imageType == MSImageType.FLOAT_IMAGE) {
			float[] intensities = Interpolator.interpolateMz(mzs, intensitiesFloat, mzGrid);
			compressedIntensities = MSImageFloat.reduceAndCompressArray(intensities);
		} else {
			short[] intensities = Interpolator.interpolateMz(mzs, intensitiesShort, mzGrid);
			compressedIntensities = MSImageShort.reduceAndCompressArray(intensities);
		}
		
		return FileChannelHelper.writeByteArray(outChannel, compressedIntensities);
	}
	

	/**
	 * Reads mzLength compressed bytes for m/z, then intLength bytes for intensities, with the
	 * channel positioned at the m/z block. imageType must match the type that was written, since
	 * it picks the decoder.
	 */
	public void readMs2(FileChannel inChannel, int mzLength, int intLength) throws IOException {
		
		byte[] compressedMzs = FileChannelHelper.readByteArray(inChannel, mzLength);
		mzs = Snappy.uncompressIntArray(compressedMzs);
		
		byte[] compressedIntensities = FileChannelHelper.readByteArray(inChannel, intLength);
		if (imageType == MSImageType.INT_IMAGE) {
			intensitiesInt = Snappy.uncompressIntArray(compressedIntensities);
		}else if (imageType == MSImageType.FLOAT_IMAGE) {
			intensitiesFloat = Snappy.uncompressFloatArray(compressedIntensities);
		} else {
			intensitiesShort = Snappy.uncompressShortArray(compressedIntensities);
		}

	}
	
	/**
	 * Rebuilds m/z from the grid between mzStart and mzEnd instead of reading it, then unpacks
	 * intLength bytes back to one intensity per grid point. The profile reduction then runs
	 * whatever dataType is, leaving parallel, trimmed arrays.
	 */
	public void readMs2(FileChannel inChannel, MzGrid mzGrid, int mzStart, int mzEnd, int intLength) throws IOException {
		
		mzs = mzGrid.generateGrid(mzStart, mzEnd);
		
		if (imageType == MSImageType.INT_IMAGE) {
			
			inChannel.position();
			
			byte[] compressedArray = FileChannelHelper.readByteArray(inChannel, intLength);
			int[] reducedIntensities = Snappy.uncompressIntArray(compressedArray);
			intensitiesInt = MSImageInt.unpackIntensities(reducedIntensities, mzs.length);
			
			reduceProfileDataSizeInt();
			
			
		}else if (imageType == MSImageType.FLOAT_IMAGE) {
			byte[] compressedArray = FileChannelHelper.readByteArray(inChannel, intLength);
			float[] reducedIntensities = Snappy.uncompressFloatArray(compressedArray);
			intensitiesFloat = MSImageFloat.unpackIntensities(reducedIntensities, mzs.length);
			
			reduceProfileDataSizeFloat();
			
		} else {
			byte[] compressedArray = FileChannelHelper.readByteArray(inChannel, intLength);
			short[] reducedIntensities = Snappy.uncompressShortArray(compressedArray);
			intensitiesShort = MSImageShort.unpackIntensities(reducedIntensities, mzs.length);
			
			reduceProfileDataSizeShort();
		}
	}

	/**
	 * PROFILE selects the neighbour-aware reduction in reduceSize; any other value is handled as
	 * centroid data.
	 */
	DataType dataType;
	MSImageType imageType;
	/**
	 * Only the array that imageType names is current; the others may be null or hold earlier data.
	 */
	protected float[] intensitiesFloat = null;
	protected short[] intensitiesShort = null;
	protected int[] intensitiesInt = null;
	/**
	 * Index i pairs mzs[i] with intensity i of the current intensity array.
	 */
	protected int[] mzs;
	float tic;
	int bpiMz;
	float bpiIntensity;
}
