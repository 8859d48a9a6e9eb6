/*
 * Stands in for the patched joda-primitives the code was written against (that build can't be had):
 * its array list of objects (string, date, enum and text columns), with the members the code calls.
 */
package org.joda.primitives.list.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.joda.primitives.list.PrimitiveList;

/**
 * Array based PrimitiveList of objects; nulls are allowed. It hands the List methods to an ArrayList
 * (java.util.AbstractList can't be the base: its protected removeRange clashes with PrimitiveList's).
 */
public class ArrayObjectList<E> implements PrimitiveList<E>, Cloneable {

    private static final long serialVersionUID = 1L;

    private ArrayList<E> data;

    public ArrayObjectList() {
        data = new ArrayList<>();
    }

    public ArrayObjectList(int initialSize) {
        data = new ArrayList<>(Math.max(initialSize, 0));
    }

    /**
     * Copies the values of the collection; null is treated as an empty collection.
     */
    public ArrayObjectList(Collection<? extends E> coll) {
        data = coll == null ? new ArrayList<E>() : new ArrayList<E>(coll);
    }

    @Override
    public int size() {
        return data.size();
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public boolean contains(Object value) {
        return data.contains(value);
    }

    @Override
    public boolean containsAll(Collection<?> coll) {
        return data.containsAll(coll);
    }

    @Override
    public Iterator<E> iterator() {
        return data.iterator();
    }

    @Override
    public ListIterator<E> listIterator() {
        return data.listIterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return data.listIterator(index);
    }

    @Override
    public Object[] toArray() {
        return data.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return data.toArray(array);
    }

    @Override
    public E get(int index) {
        return data.get(index);
    }

    @Override
    public int indexOf(Object value) {
        return data.indexOf(value);
    }

    @Override
    public int lastIndexOf(Object value) {
        return data.lastIndexOf(value);
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        return data.subList(fromIndex, toIndex);
    }

    @Override
    public E set(int index, E value) {
        return data.set(index, value);
    }

    @Override
    public boolean add(E value) {
        return data.add(value);
    }

    @Override
    public void add(int index, E value) {
        data.add(index, value);
    }

    @Override
    public boolean addAll(Collection<? extends E> coll) {
        return data.addAll(coll);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> coll) {
        return data.addAll(index, coll);
    }

    @Override
    public E remove(int index) {
        return data.remove(index);
    }

    @Override
    public boolean remove(Object value) {
        return data.remove(value);
    }

    @Override
    public boolean removeAll(Collection<?> coll) {
        return data.removeAll(coll);
    }

    @Override
    public boolean retainAll(Collection<?> coll) {
        return data.retainAll(coll);
    }

    @Override
    public void clear() {
        data.clear();
    }

    @Override
    public E first() {
        return data.isEmpty() ? null : data.get(0);
    }

    @Override
    public E last() {
        return data.isEmpty() ? null : data.get(data.size() - 1);
    }

    @Override
    public boolean removeRange(int fromIndexInclusive, int toIndexExclusive) {
        if (fromIndexInclusive < 0 || toIndexExclusive > size() || fromIndexInclusive > toIndexExclusive) {
            throw new IndexOutOfBoundsException(fromIndexInclusive + ".." + toIndexExclusive + " of " + size());
        }
        data.subList(fromIndexInclusive, toIndexExclusive).clear();
        return fromIndexInclusive < toIndexExclusive;
    }

    @Override
    public boolean containsAny(Collection<?> coll) {
        for (Object value : coll) {
            if (data.contains(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void optimize() {
        data.trimToSize();
    }

    @Override
    public boolean isModifiable() {
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return data.equals(other);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public String toString() {
        return data.toString();
    }

    /**
     * Copies the list; the elements themselves are shared.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            ArrayObjectList<E> cloned = (ArrayObjectList<E>) super.clone();
            cloned.data = new ArrayList<>(data);
            return cloned;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
