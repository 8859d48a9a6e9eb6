/*
 * Declares an indexed collection of Comparable elements with insertion, removal, bulk copy,
 * search, ordering and extreme-value queries, plus exchange of the whole array as a plain Object.
 */
package com.lanteno.common.utils.array;

import java.io.Serializable;
import java.util.List;

/**
 * Extending Cloneable and Serializable marks every implementation for Object.clone and Java
 * serialization; the raw Comparable bound leaves element comparisons unchecked.
 */
public interface ArrayInterface<T extends Comparable> extends Cloneable, Serializable {

    public void addElement(T element);


    public void addElement(int id, T element);


    public void setElementAt(int id, T element);


    public void removeAllElements();


    public void removeElementAt(int id);


    public boolean removeElement(T element);


    public void append(ArrayInterface<T> array);


    public void copy(ArrayInterface<T> array, final int fromFirst, final int length);


    public T lastElement();


    public T firstElement();

    public T maxElement();

    public int maxElementIndex();

    public T minElement();

    public T elementAt(int id);


    public boolean isEmpty();


    public int size();


    public void trimToSize();


    public void ensureCapacity(int minCapacity);


    public void setSize(int newSize);


    public boolean contains(T element);


    public int indexOf(T element);


    public int[] sort();


    public void orderedScatter(int[] indices, int indexShift);


    public void permute(int[] permutation);


    public List<T> asList();


    public void append(List<T> list);

    /**
     * Takes two positions rather than two elements, so callers compare entries without fetching
     * them.
     */
    public int compare(int index1, int index2);

    /**
     * Typed as Object in both directions, so the compiler checks nothing about the array's element
     * type.
     */
    Object getArrayAsObject();

    void setArray(Object array);

    Class primitiveType();
}
