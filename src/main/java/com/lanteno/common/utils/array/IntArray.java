package com.lanteno.common.utils.array;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Growable array of primitive ints; only the first size slots of elementData are valid, and the
 * rest is spare capacity.
 */
public class IntArray implements ArrayInterface<Integer>
{
	private static final long serialVersionUID = 1L;
	protected int[] elementData;
	protected int size;

	public IntArray(int initialCapacity)
	{
		if (initialCapacity < 0)
			throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
		elementData = new int[initialCapacity];
	}

	public IntArray(int[] array)
	{
		setArray(array);
	}

	/**
	 * Returns the indexes of array in ascending order of their values; array itself is not changed.
	 */
	public static final int[] sort(int[] array)
	{
		// The wrapper uses array as its storage without copying.
		return new IntArray(array).sort();
	}

	private void rangeCheck(int index)
	{
		// Only the upper bound is checked; a negative index fails at the array access itself with
		// ArrayIndexOutOfBoundsException.
		if (index >= size)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
	}

	public void add(int element)
	{
		ensureCapacity(size + 1);
		elementData[size++] = element;
	}

	public int get(int index)
	{
		rangeCheck(index);
		return elementData[index];
	}

	/**
	 * Trimming makes the returned array, which is the backing array itself, exactly size long.
	 */
	public int[] getArray()
	{
		// After trimming, capacity equals size, so the next add moves to a new array and the
		// returned one stops backing this object.
		trimToSize();
		return elementData;
	}

	/**
	 * Returns a copy of the size valid elements.
	 */
	public int[] toArray()
	{
		return Arrays.copyOf(elementData, size);
	}

	public void setArray(Object array)
	{
		// A null argument throws NullPointerException while the message is built, not
		// IllegalArgumentException.
		if (!(array instanceof int[]))
			throw new IllegalArgumentException("Wrong argument " + array.getClass() + " expecting int[].");
		// The given array is used as storage directly.
		elementData = (int[]) array;
		size = elementData.length;
	}

	public Object getArrayAsObject()
	{
		return getArray();
	}

	public Class primitiveType()
	{
		return int.class;
	}

	public void addElement(Integer element)
	{
		add(element);
	}

	public void addElement(int index, Integer element)
	{
		if (index > size || index < 0)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		ensureCapacity(size + 1);
		// Shifts index..size-1 one place right; index == size is allowed and appends.
		System.arraycopy(elementData, index, elementData, index + 1, size - index);
		elementData[index] = element;
		size++;
	}

	public void setElementAt(int index, Integer element)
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

	public boolean removeElement(Integer element)
	{
		int index = indexOf(element);
		if (index < 0)
			return false;
		removeElementAt(index);
		return true;
	}

	public void append(ArrayInterface<Integer> array)
	{
		append(array.asList());
	}

	/**
	 * Replaces the contents with length elements of array, starting at its index fromFirst.
	 */
	public void copy(ArrayInterface<Integer> array, int fromFirst, int length)
	{
		removeAllElements();
		// Reserves room once so the adds below never regrow the array.
		ensureCapacity(length);
		for (int i = 0; i < length; i++)
			add(array.elementAt(fromFirst + i));
	}

	public Integer lastElement()
	{
		return elementAt(size - 1);
	}

	public Integer firstElement()
	{
		return elementAt(0);
	}

	public Integer maxElement()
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
			if (Integer.compare(elementData[i], elementData[max]) > 0)
				max = i;
		return max;
	}

	public Integer minElement()
	{
		// On an empty array this stays 0, and elementAt throws IndexOutOfBoundsException.
		int min = 0;
		for (int i = 1; i < size; i++)
			if (Integer.compare(elementData[i], elementData[min]) < 0)
				min = i;
		return elementAt(min);
	}

	public Integer elementAt(int index)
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
		// Removals leave stale values past size; the fill stops them from reappearing on growth.
		if (newSize > size)
			Arrays.fill(elementData, size, newSize, 0);
		size = newSize;
	}

	public boolean contains(Integer element)
	{
		return indexOf(element) >= 0;
	}

	public int indexOf(Integer element)
	{
		// The element is unboxed, so values are compared numerically; null throws
		// NullPointerException unless the array is empty.
		for (int i = 0; i < size; i++)
			if (elementData[i] == element)
				return i;
		return -1;
	}

	/**
	 * The indexes run from smallest to largest value, and equal values may come out in any order;
	 * passing them to permute reorders the data.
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
			int mid = elementData[b[(lo0 + hi0) / 2]];
			while (lo <= hi)
			{
				while (lo < hi0 && Integer.compare(elementData[b[lo]], mid) < 0)
					++lo;
				while (hi > lo0 && Integer.compare(elementData[b[hi]], mid) > 0)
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
		int[] newElementData = elementData.clone();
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
		int[] newElementData = new int[newNrElems];
		for (int index = 0; index < size; index++)
			newElementData[permutation[index]] = elementData[index];
		elementData = newElementData;
		size = newNrElems;
	}

	public List<Integer> asList()
	{
		List<Integer> list = new ArrayList<Integer>(size);
		for (int i = 0; i < size; i++)
			list.add(elementData[i]);
		return list;
	}

	public void append(List<Integer> list)
	{
		// Reserves room for the whole list at once; a null element in it throws
		// NullPointerException on unboxing.
		ensureCapacity(size + list.size());
		for (Integer element : list)
			add(element);
	}

	/**
	 * No range check against size, so indexes between size and capacity read stale values.
	 */
	public int compare(int index1, int index2)
	{
		return Integer.compare(elementData[index1], elementData[index2]);
	}
}
