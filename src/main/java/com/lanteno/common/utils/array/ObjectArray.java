/*
 * Keeps Comparable items in a LinkedList behind the ArrayInterface operations, so index-based
 * calls such as elementAt and compare walk the list. firstElement and lastElement give null on an
 * empty list. minElement and maxElement use Collections.min and Collections.max, which throw on an
 * empty list.
 */
package com.lanteno.common.utils.array;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ObjectArray<K extends Comparable<K>> implements ArrayInterface<K>
{
	protected final List<K> items = new LinkedList<K>();

	public void addElement(K obj)
	{
		items.add(obj);
	}
	
	public void addElement(int index, K o)
	{
		items.add(index, o);
	}

	public void setElementAt(int index, K obj)
	{
		items.set(index, obj);
	}

	public void removeAllElements()
	{
		items.clear();
	}

	public void removeElementAt(int index)
	{
		items.remove(index);
	}

	public boolean removeElement(K obj)
	{
		return items.remove(obj);
	}

	public void append(ArrayInterface<K> vector)
	{
		items.addAll(vector.asList());
	}
	
	public void copy(ArrayInterface<K> sourceArray, int sourceIndex, int destIndex) {}

	public K lastElement()
	{
		if (items.size() > 0)
			return items.get(items.size() - 1);
		else
			return null;
	}
	
	public K firstElement()
	{
		if (items.size() > 0)
			return items.get(0);
		else
			return null;
	}

	public K maxElement()
	{
		return Collections.max(items);
	}
	
	public int maxElementIndex()
	{
		// Returns the position of the first item equal to the maximum, so for [3,7,7] the result
		// is 1.
		return indexOf(maxElement());
	}

	public K minElement()
	{
		return Collections.min(items);
	}

	public K elementAt(int index)
	{
		return items.get(index);
	}

	public boolean isEmpty()
	{
		return items.isEmpty();
	}

	public int size()
	{
		return items.size();
	}

	public void trimToSize() {}
	public void ensureCapacity(int minCapacity) {}
	public void setSize(int newSize) {}

	public boolean contains(K elem)
	{
		return items.contains(elem);
	}

	public int indexOf(K elem)
	{
		return items.indexOf(elem);
	}

	public int[] sort()
	{
		// TODO Unimplemented
		return new int[0];
	}
	
	public void orderedScatter(int[] permutation, int newSize) {}
	public void permute(int[] permutation) {}

	public List<K> asList()
	{
		// Returns a fresh LinkedList, so changes to it leave items untouched.
		// append(ArrayInterface) adds from such a copy.
		return new LinkedList<K>(items);
	}

	public void append(List<K> list)
	{
		items.addAll(list);
	}

	public int compare(int index1, int index2)
	{
		K firstItem = items.get(index1);
		// The sign follows K.compareTo, comparing the item at index1 against the one at index2.
		return firstItem.compareTo(items.get(index2));
	}

	public Object getArrayAsObject()
	{
		// TODO Unimplemented
		return null;
	}

	public void setArray(Object array)
	{
		// TODO Unimplemented
	}

	public Class primitiveType() 
	{
		// TODO Unimplemented
		return null;
	}
}
