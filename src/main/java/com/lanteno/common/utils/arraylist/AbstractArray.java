package com.lanteno.common.utils.arraylist;

import java.io.Serializable;
import java.util.AbstractList;

/**
 * Base of the growable lists of primitives: keeps the element count and the index checks, while
 * each subclass keeps its own primitive storage.
 */
public abstract class AbstractArray<E> extends AbstractList<E> implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Count of valid elements; subclasses keep it at or below their storage length.
	 */
	protected int size;

	@Override
	public int size()
	{
		return size;
	}

	protected void rangeCheck(int index)
	{
		if (index >= size)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
	}

	/**
	 * index == size passes, which is how an element is appended at the end.
	 */
	protected void rangeCheckForAdd(int index)
	{
		if (index > size || index < 0)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
	}

	/**
	 * Returns the indexes of the elements in ascending order of their values.
	 */
	public abstract int[] sort();
}
