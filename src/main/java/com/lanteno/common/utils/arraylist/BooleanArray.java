/*
 * Stores booleans in a growable primitive array and exposes them as a list of Boolean. It also
 * offers primitive getAt, setAt, add and removeAt. Only the first size slots of elementData count.
 * Capacity grows by half again when full, and trimToSize, getArray and getArrayAsObject shrink it
 * to exactly size. Boxed input is turned into primitives through toString, so only a value reading
 * "true" in any case becomes true. sort returns an index permutation ordered by value, and permute
 * and orderedScatter rearrange the data by such an index array.
 */
package com.lanteno.common.utils.arraylist;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;

public class BooleanArray extends AbstractArray<Boolean>
{
	private static final long serialVersionUID = 8683452581122892189L;
	/**
	 * Upper bound for ordinary growth. Only a request beyond it lets hugeCapacity return
	 * Integer.MAX_VALUE.
	 */
	private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;
	/**
	 * Transient because writeObject stores the values itself, one byte each. Slots at or past size
	 * hold leftovers and are ignored.
	 */
	protected transient boolean[] elementData;

	public BooleanArray(int initialCapacity)
	{
		if (initialCapacity < 0)
			throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
		elementData = new boolean[initialCapacity];
	}

	public BooleanArray()
	{
		this(10);
	}
        
	public BooleanArray(Collection<? extends Boolean> c)
	{
		// Each element goes through castToPrimitive, so a null element throws NullPointerException
		// and an Integer 1 becomes false.
		elementData=this.toPrimitiveArray(c);
		size=elementData.length;
	}
	
    public BooleanArray(boolean[] c)
	{
    	// Resolves to setArray(boolean[]), which adopts c itself, so later writes to c show
    	// through this object.
    	setArray(c);
	}

	private static int hugeCapacity(int minCapacity)
	{
		// A negative value means that size plus the added count overflowed int.
		if (minCapacity < 0) // overflow
			throw new OutOfMemoryError();
		return (minCapacity > MAX_ARRAY_SIZE) ? Integer.MAX_VALUE : MAX_ARRAY_SIZE;
	}
	
	public static final int[] sort(boolean[] array)
	{
		// Wraps the caller's array without copying, and the returned indexes refer to positions in
		// it.
		BooleanArray v=new BooleanArray(0);
		v.setArray(array);
		return v.sort();
	}

	public void trimToSize()
	{
		modCount++;
		int oldCapacity = elementData.length;
		if (size < oldCapacity)
			elementData = Arrays.copyOf(elementData, size);
	}

	protected void ensureCapacityInternal(int minCapacity)
	{
		modCount++;
		// overflow-conscious code
		if (minCapacity - elementData.length > 0)
			grow(minCapacity);
	}

	private void grow(int minCapacity)
	{
		// overflow-conscious code
		int oldCapacity = elementData.length;
		// Grows by half: capacity 10 becomes 15, or 20 if 20 is needed. From capacity 0 the new
		// capacity is just minCapacity.
		int newCapacity = oldCapacity + (oldCapacity >> 1);
		if (newCapacity - minCapacity < 0)
			newCapacity = minCapacity;
		if (newCapacity - MAX_ARRAY_SIZE > 0)
			newCapacity = hugeCapacity(minCapacity);
		elementData = Arrays.copyOf(elementData, newCapacity);
	}

	public void ensureCapacity(int minCapacity)
	{
		if (minCapacity > 0)
			ensureCapacityInternal(minCapacity);
	}

	public boolean contains(Object o)
	{
		return indexOf(o) >= 0;
	}

	@Override
	public int indexOf(Object o)
	{
		if (o == null || !(o instanceof Boolean))
			return -1;
		try
		{
			// Boolean.valueOf(String) is true only for "true" ignoring case. Since o is a Boolean,
			// its toString gives exactly "true" or "false".
			boolean b = Boolean.valueOf(o.toString());
			for (int i = 0; i < size; i++)
				if (elementData[i] == b)
					return i;
		}
		catch (NumberFormatException nfe)
		{
			return -1;
		}
		return -1;
	}

	public int indexOf(int index, Object o)
	{
		if (o == null || !(o instanceof Boolean))
			return -1;
		try
		{
			boolean b = Boolean.valueOf(o.toString());
			for (int i = index; i < size; i++)
				if (elementData[i] == b)
					return i;
		}
		catch (NumberFormatException nfe)
		{
			return -1;
		}
		return -1;
	}

	@Override
	public int lastIndexOf(Object o)
	{
		if (o == null || !(o instanceof Boolean))
			return -1;

		try
		{
			boolean b = Boolean.valueOf(o.toString());
			for (int i = size - 1; i >= 0; i--)
				if (elementData[i] == b)
					return i;
		}
		catch (Exception nfe)
		{
			return -1;
		}
		return -1;
	}

	@Override
	public Object clone()
	{
		// Copies only the first size values, so the clone's capacity equals its size and it shares
		// no array with this one.
		boolean[] clone = new boolean[size];
		System.arraycopy(elementData, 0, clone, 0, size);
		return new BooleanArray(clone);
	}

	@Override
	public Boolean[] toArray()
	{
		Boolean[] array = new Boolean[size];
		for (int i = 0; i < size; i++)
			array[i] = new Boolean(elementData[i]);
		return array;
	}

	@Override
	public Boolean get(int index)
	{
		return new Boolean(getAt(index));
	}

	@Override
	public Boolean set(int index, Boolean o)
	{
		rangeCheck(index);

		Boolean e = get(index);
		setAt(index, o);
		return e;
	}

	@Override
	public boolean add(Boolean o)
	{
                // Unboxing a null Boolean throws NullPointerException before anything is added.
                add(o.booleanValue());
                return true;
	}

	@Override
	public void add(int index, Boolean o)
	{
		addAt(index, o.booleanValue());
	}

	@Override
	public boolean addAll(Collection<? extends Boolean> c)
	{
    	boolean[] a = this.toPrimitiveArray(c);
		int numNew = a.length;
		ensureCapacity(size + numNew); // Increments modCount
		System.arraycopy(a, 0, elementData, size, numNew);
		size += numNew;
		return numNew != 0;
	}

	@Override
	public boolean addAll(int index, Collection<? extends Boolean> c)
	{
		if (index > size || index < 0)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
                
    	boolean[] array = this.toPrimitiveArray(c);
		int numNew = array.length;
		ensureCapacity(size + numNew); // Increments modCount
                                  
		// Example: size 3, index 1, two new values. The old values at 1..2 move to 3..4, then the
		// new ones fill 1..2.
		int numMoved = size - index;
		if (numMoved > 0)
			System.arraycopy(elementData, index, elementData, index + numNew,  numMoved);

		System.arraycopy(array, 0, elementData, index, numNew);
		size += numNew;
		return numNew != 0;
	}
        
    private boolean[] toPrimitiveArray(Collection<? extends Boolean> c){
		Object[] a = c.toArray();
		int numNew = a.length;
		boolean[] array=new boolean[numNew];
                
		for(int i=0;i<numNew;i++)
		{
			array[i] = castToPrimitive(a[i]);
		}
                
        return array;
    }

	@Override
	public Boolean remove(int index)
	{
		rangeCheck(index);

		modCount++;
		// Later values shift left one place. The old last slot keeps its value but lies past size.
		Boolean oldValue = elementData[index];

		int numMoved = size - index - 1;
		if (numMoved > 0)
			System.arraycopy(elementData, index + 1, elementData, index, numMoved);
		size--;

		return oldValue;
	}

	@Override
	public boolean remove(Object o)
	{
		boolean b = this.castToPrimitive(o);
                // b is a primitive, so this calls remove(boolean) and removes the first equal
                // value rather than recursing into remove(Object).
                return remove(b);
	}
        
        public boolean addAll(boolean[] c){
        	int numNew = c.length;
        	this.ensureCapacityInternal(size + numNew); // Increments modCount
        	System.arraycopy(c, 0, this.elementData, size, numNew);
        	size += numNew;
        	return numNew != 0;
        }
        
        public boolean addAll(int index, BooleanArray b){
        	// getArray trims b first, so the array's length is exactly b's size and no spare
        	// capacity gets inserted.
        	boolean[] c = b.getArray();
        	return this.addAll(index, c);
        }

	public boolean addAll(int index, boolean[] c)
	{
		this.rangeCheckForAdd(index);

		int numNew = c.length;
		this.ensureCapacityInternal(size + numNew); // Increments modCount

		int numMoved = size - index;
		if (numMoved > 0)
			System.arraycopy(this.elementData, index, this.elementData, index + numNew, numMoved);

		System.arraycopy(c, 0, this.elementData, index, numNew);
		size += numNew;
		return numNew != 0;
	}

	@Override
	protected void removeRange(int fromIndex, int toIndex)
	{
		modCount++;
		// Example: size 5, removing [1,3). The values at 3..4 move to 1..2 and size becomes 3.
		int numMoved = size - toIndex;
		System.arraycopy(elementData, toIndex, elementData, fromIndex, numMoved);

		size -= toIndex - fromIndex;
	}

	private void writeObject(ObjectOutputStream s) throws IOException
	{
		// Write out element count, and any hidden stuff
		int expectedModCount = modCount;
		// Writes the non-transient fields first; the values follow by hand.
		s.defaultWriteObject();
		// since elementData is transient we have to make sure that the persisted array has the same number of
		// elements that our objects assume in 'count'
		this.trimToSize();
		expectedModCount = modCount;
		// After the trim the length equals size, so it also tells the reader how many value bytes
		// follow.
		s.writeInt(elementData.length);
		ByteBuffer bb = ByteBuffer.allocate(size);
		for (int i = 0; i < size; i++)
			bb.put((byte) (elementData[i] ? 1 : 0));
		s.write(bb.array());
		bb = null;
		if (modCount != expectedModCount)
			throw new ConcurrentModificationException();
	}

	private boolean elementData(int index)
	{
		return elementData[index];
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		// Read in size, and any hidden stuff
		s.defaultReadObject();
		int arrayLength = s.readInt();
		byte[] bytes = new byte[ arrayLength << 2];
		s.read(bytes);
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		bb.rewind();
		boolean[] intArray = new boolean[arrayLength];
		bb = null;
	}

	public boolean getAt(int index)
	{
		rangeCheck(index);
		return elementData(index);
	}

	public boolean setAt(int index, boolean element)
	{
		this.rangeCheck(index);

		boolean oldValue = this.elementData(index);
		elementData[index] = element;
		return oldValue;
	}

	public boolean add(boolean e)
	{
		ensureCapacityInternal(size + 1); // Increments modCount!!
		elementData[size++] = e;
		return true;
	}

	public void addAt(int index, boolean element)
	{
		// index may equal size, which appends at the end. Values at index and above are pushed one
		// place right first.
		rangeCheckForAdd(index);

		ensureCapacityInternal(size + 1); // Increments modCount!!
		System.arraycopy(elementData, index, elementData, index + 1, size - index);
		elementData[index] = element;
		size++;
	}

	public boolean remove(boolean o)
	{
		for (int index = 0; index < size; index++)
			if (o == elementData[index])
			{
				fastRemove(index);
				return true;
			}
                
        return false;
	}

	public boolean removeAt(int index)
	{
		rangeCheck(index);

		modCount++;
		boolean oldValue = elementData(index);

		int numMoved = size - index - 1;
		if (numMoved > 0)
			System.arraycopy(elementData, index + 1, elementData, index, numMoved);
		size--;

		return oldValue;
	}

	private void fastRemove(int index)
	{
		modCount++;
		int numMoved = size - index - 1;
		if (numMoved > 0)
			System.arraycopy(elementData, index + 1, elementData, index, numMoved);
		size--;
	}

	public int getSqlType()
	{
		// Reports the JDBC type used for these values.
		return Types.BIT;
	}

	private boolean castToPrimitive(Object o)
	{
		try
		{
			// Throws NullPointerException for null. Any other value is true only when its text is
			// "true" ignoring case, so "yes" or 1 give false.
			return Boolean.valueOf(o.toString());
		}
		catch (NumberFormatException nfe)
		{
			throw new IllegalArgumentException("Could not turn " + o.getClass().getName()
					+ " value \"" + o + "\" to a Number!");
		}
	}

	public boolean[] getArray()
	{
		this.trimToSize(); // safety because clients can alter array size and the call would fail later in the client
		// The live backing array is returned, so writes through it change this object.
		return elementData;
	}
	
	public void setArray(Object array)
	{
		// Adopts the array itself without copying. A null argument fails the instanceof test and
		// then throws NullPointerException at getClass.
		if (array instanceof boolean[])
		{
			this.elementData = (boolean[]) array;
			size = elementData.length;
		}
		else
			throw new IllegalArgumentException("Wrong argument " + array.getClass() + " expecting boolean[].");
	}
	
	public void setArray(boolean[] array)
	{
		elementData = array;
	    size = array.length;
	}
    
	public Object getArrayAsObject()
	{
		this.trimToSize();
		return elementData;
	}

	public Class primitiveType()
	{
		return boolean.class;
	}

	@Override
	public final int[] sort()
	{
		// QuickSort over an index array; the element data itself stays untouched
		int[] indexes = new int[size];
		for (int i=0; i<size;i++)
			indexes[i] = i;
		
		// For [true,false,true] the trace gives [1,2,0], with the false position first. An empty
		// array passes hi0 = -1 and returns no indexes.
		sort(elementData, indexes, 0, size-1);
		
		return indexes;
	}

	private void sort(boolean a[], int[] b, int lo0, int hi0)
	{
		int lo = lo0;
		int hi = hi0;
		if (hi0 > lo0)
		{
			/* Arbitrarily establishing partition element as the midpoint of the array. */
			boolean mid = a[b[(lo0 + hi0) / 2]];
			// loop through the array until indices cross
			while (lo <= hi)
			{
				// With a true pivot, lo skips false values; with a false pivot, hi below skips
				// true values. Other entries are swapped across before both sides recurse.
				while (lo < hi0 && !a[b[lo]] && mid)
					++lo;

				while (hi > lo0 && a[b[hi]] && !mid)
					--hi;

				// if the indexes have not crossed, swap
				if (lo <= hi)
				{
					int T = b[lo];
					b[lo] = b[hi];
					b[hi] = T;
					++lo;
					--hi;
				}
			}

			// If the right index has not reached the left side of array, must now sort the left partition.
			if (lo0 < hi)
				sort(a, b, lo0, hi);
			// If the left index has not reached the right side of array, must now sort the right partition.
			if (lo < hi0)
				sort(a, b, lo, hi0);
		}
	}

	public void permute(int[] permutation) 
	{
		if((permutation==null)||(permutation.length!=size))
			throw new IllegalArgumentException("Permutation array must be non-null and has to match the number of elements in the vector");

		// Reads come from the untouched elementData while writes go to the clone, so no value is
		// overwritten before it is read. For example, [a,b,c] with [2,0,1] becomes [c,a,b].
		boolean[] newElementData=elementData.clone();
		for(int index=0;index<size;index++)
			newElementData[index]=elementData[permutation[index]];
		elementData=newElementData;
	}

	public void orderedScatter(int[] permutation, int newSize) 
	{
		if((permutation==null)||(permutation.length!=size))
			throw new IllegalArgumentException("Permutation array must be non-null and has to match the number of elements in the vector");

		// The new length is the larger of the last target plus one and newSize. For example, size
		// 3 with [0,2,4] and newSize 0 gives length 5.
		int newNrElems=Math.max(permutation[permutation.length-1]+1, newSize);
		if(newNrElems<size)
			throw new IllegalArgumentException("Last element position cannot be moved forward,i.e. no squeeze of the vector elements is allowed");
		
		boolean[] newElementData=new boolean[newNrElems];
		Arrays.fill(newElementData, 0, newNrElems, false);
		
		for(int index=0;index<size;index++)
		{
			int permIndex = permutation[index];
			if(permIndex>=newNrElems)
				throw new IllegalArgumentException("Scattering index#"+permIndex+" must be less than the scattered array's size#"+newNrElems);
			// Positions that no index names stay false, so that example becomes
			// [a,false,b,false,c].
			newElementData[permIndex]=elementData[index];
		}
		elementData=newElementData;
        this.size=newNrElems;
	}

	public int compare(int index1, int index2) 
	{
		// false orders before true: true against false gives 1, and false against true gives -1.
		return elementData[index1] == elementData[index2] ? 0 : elementData[index1] ? 1 : -1;
	}
}
