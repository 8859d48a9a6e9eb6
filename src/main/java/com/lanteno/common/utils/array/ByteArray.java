package com.lanteno.common.utils.array;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Growable array of primitive bytes; only the first size slots of elementData are valid, and the
 * rest is spare capacity.
 */
public class ByteArray implements ArrayInterface<Byte>
{
	private static final long serialVersionUID = 1L;
	protected byte[] elementData;
	protected int size;

	public ByteArray()
	{
		// Starts with room for 10 elements and size 0.
		this(10);
	}

	public ByteArray(int initialCapacity)
	{
		if (initialCapacity < 0)
			throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
		elementData = new byte[initialCapacity];
	}

	/**
	 * Only the upper bound is checked; a negative index fails at the array access itself with
	 * ArrayIndexOutOfBoundsException.
	 */
	private void rangeCheck(int index)
	{
		if (index >= size)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
	}

	public void add(byte element)
	{
		ensureCapacity(size + 1);
		elementData[size++] = element;
	}

	public byte get(int index)
	{
		rangeCheck(index);
		return elementData[index];
	}

	/**
	 * Trimming makes the returned array, which is the backing array itself, exactly size long.
	 */
	public byte[] getArray()
	{
		// After trimming, capacity equals size, so the next add moves to a new array and the
		// returned one stops backing this object.
		trimToSize();
		return elementData;
	}

	public void setArray(Object array)
	{
		// A null argument throws NullPointerException while the message is built, not
		// IllegalArgumentException.
		if (!(array instanceof byte[]))
			throw new IllegalArgumentException("Wrong argument " + array.getClass() + " expecting byte[].");
		// The given array is used as storage directly.
		elementData = (byte[]) array;
		size = elementData.length;
	}

	public Object getArrayAsObject()
	{
		return getArray();
	}

	public Class primitiveType()
	{
		return byte.class;
	}

	public void addElement(Byte element)
	{
		add(element);
	}

	public void addElement(int index, Byte element)
	{
		if (index > size || index < 0)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		ensureCapacity(size + 1);
		// Shifts index..size-1 one place right; index == size is allowed and appends.
		System.arraycopy(elementData, index, elementData, index + 1, size - index);
		elementData[index] = element;
		size++;
	}

	public void setElementAt(int index, Byte element)
	{
		rangeCheck(index);
		elementData[index] = element;
	}

	public void removeAllElements()
	{
		// Only size is reset; the capacity and the old values beyond size stay in place.
		size = 0;
	}

	public void removeElementAt(int index)
	{
		rangeCheck(index);
		System.arraycopy(elementData, index + 1, elementData, index, size - index - 1);
		size--;
	}

	public boolean removeElement(Byte element)
	{
		int index = indexOf(element);
		if (index < 0)
			return false;
		removeElementAt(index);
		return true;
	}

	public void append(ArrayInterface<Byte> array)
	{
		append(array.asList());
	}

	/**
	 * Replaces the contents with length elements of array, starting at its index fromFirst.
	 */
	public void copy(ArrayInterface<Byte> array, int fromFirst, int length)
	{
		removeAllElements();
		// Reserves room once so the adds below never regrow the array.
		ensureCapacity(length);
		for (int i = 0; i < length; i++)
			add(array.elementAt(fromFirst + i));
	}

	public Byte lastElement()
	{
		return elementAt(size - 1);
	}

	public Byte firstElement()
	{
		return elementAt(0);
	}

	public Byte maxElement()
	{
		return elementAt(maxElementIndex());
	}

	/**
	 * If several elements equal the maximum, the first one's index is returned; -1 when empty.
	 */
	public int maxElementIndex()
	{
		int max = size > 0 ? 0 : -1;
		for (int i = 1; i < size; i++)
			if (Byte.compare(elementData[i], elementData[max]) > 0)
				max = i;
		return max;
	}

	public Byte minElement()
	{
		// On an empty array this stays 0, and elementAt throws IndexOutOfBoundsException.
		int min = 0;
		for (int i = 1; i < size; i++)
			if (Byte.compare(elementData[i], elementData[min]) < 0)
				min = i;
		return elementAt(min);
	}

	public Byte elementAt(int index)
	{
		return get(index);
	}

	public boolean isEmpty()
	{
		return size == 0;
	}

	public int size()
	{
		return size;
	}

	public void trimToSize()
	{
		if (size < elementData.length)
			elementData = Arrays.copyOf(elementData, size);
	}

	/**
	 * Example: capacity 10 grows to 15; from 0 or 1 the half step adds nothing, so the result is
	 * exactly minCapacity.
	 */
	public void ensureCapacity(int minCapacity)
	{
		// Grows by half, or to minCapacity when that is more.
		if (minCapacity > elementData.length)
			elementData = Arrays.copyOf(elementData, Math.max(minCapacity, elementData.length + (elementData.length >> 1)));
	}

	/**
	 * Elements added by growing start out as the default value.
	 */
	public void setSize(int newSize)
	{
		ensureCapacity(newSize);
		// remove and removeAllElements leave stale values past size; the fill stops them from
		// reappearing on growth.
		if (newSize > size)
			Arrays.fill(elementData, size, newSize, (byte) 0);
		size = newSize;
	}

	public boolean contains(Byte element)
	{
		return indexOf(element) >= 0;
	}

	public int indexOf(Byte element)
	{
		// The element is unboxed for ==, so null throws NullPointerException unless the array is
		// empty.
		for (int i = 0; i < size; i++)
			if (elementData[i] == element)
				return i;
		return -1;
	}

	/**
	 * The indexes run from smallest to largest signed value, so -128 comes first; passing them to
	 * permute reorders the data.
	 */
	public int[] sort()
	{
		// QuickSort over an index array; the element data itself stays untouched
		int[] indexes = new int[size];
		for (int i = 0; i < size; i++)
			indexes[i] = i;
		sort(indexes, 0, size - 1);
		return indexes;
	}

	private void sort(int[] b, int lo0, int hi0)
	{
		int lo = lo0;
		int hi = hi0;
		if (hi0 > lo0)
		{
			// The pivot is the middle value; the lo < hi0 and hi > lo0 guards keep both scans
			// inside the range.
			byte mid = elementData[b[(lo0 + hi0) / 2]];
			while (lo <= hi)
			{
				while (lo < hi0 && Byte.compare(elementData[b[lo]], mid) < 0)
					++lo;
				while (hi > lo0 && Byte.compare(elementData[b[hi]], mid) > 0)
					--hi;
				if (lo <= hi)
				{
					int t = b[lo];
					b[lo] = b[hi];
					b[hi] = t;
					++lo;
					--hi;
				}
			}
			if (lo0 < hi)
				sort(b, lo0, hi);
			if (lo < hi0)
				sort(b, lo, hi0);
		}
	}

	/**
	 * Element i becomes the element at permutation[i].
	 */
	public void permute(int[] permutation)
	{
		if (permutation == null || permutation.length != size)
			throw new IllegalArgumentException("Permutation array must be non-null and has to match the number of elements in the vector");
		// The clone lets every read come from the unchanged old array; spare capacity past size is
		// kept.
		byte[] newElementData = elementData.clone();
		for (int index = 0; index < size; index++)
			newElementData[index] = elementData[permutation[index]];
		elementData = newElementData;
	}

	/**
	 * Element i moves to index permutation[i]; the size becomes the larger of newSize and the last
	 * target index + 1, and slots nothing moves into hold the default value.
	 */
	public void orderedScatter(int[] permutation, int newSize)
	{
		if (permutation == null || permutation.length != size)
			throw new IllegalArgumentException("Permutation array must be non-null and has to match the number of elements in the vector");
		// Targets must ascend, since the last one is taken as the largest. Example: size 3,
		// permutation {0, 2, 5}, newSize 4 gives size 6.
		int newNrElems = size == 0 ? newSize : Math.max(permutation[size - 1] + 1, newSize);
		byte[] newElementData = new byte[newNrElems];
		for (int index = 0; index < size; index++)
			newElementData[permutation[index]] = elementData[index];
		elementData = newElementData;
		size = newNrElems;
	}

	public List<Byte> asList()
	{
		List<Byte> list = new ArrayList<Byte>(size);
		for (int i = 0; i < size; i++)
			list.add(elementData[i]);
		return list;
	}

	public void append(List<Byte> list)
	{
		// Reserves room for the whole list at once; a null element in it throws
		// NullPointerException on unboxing.
		ensureCapacity(size + list.size());
		for (Byte element : list)
			add(element);
	}

	/**
	 * No range check against size, so indexes between size and capacity read stale values.
	 */
	public int compare(int index1, int index2)
	{
		return Byte.compare(elementData[index1], elementData[index2]);
	}
}
