/*
 * Keeps a boolean selection mask and tells registered PropertyChangeListeners when a mutator
 * changes it. The locked flag starts true, and while it is true the mutators fire a
 * "SelectionMaskChanged" event. After BeginUpdate clears the flag, mutators stay silent until
 * EndUpdate restores it and fires once. Set algebra comes in two forms. GetUnion, GetNot, GetXor
 * and GetIntersection return a new Mask with no listeners, or null on a length mismatch. OrWith
 * and AndWith change this mask in place.
 */
package com.lanteno.common.utils.array;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;

public class Mask extends BooleanArray
{
	private static final long serialVersionUID = 1L;
	private boolean locked;
	/**
	 * Called in registration order. addPropertyChangeListener keeps equal duplicates out of this
	 * list.
	 */
	private ArrayList<PropertyChangeListener> propertyChangeListeners;

	public Mask()
	{
		this(0);
	}
	
	public Mask(int size)
	{
		super(size);
		locked=true;
		propertyChangeListeners = new ArrayList<PropertyChangeListener>();
	}
	
	public Mask(boolean[] array)
	{
		super(array);
		locked=true;
		propertyChangeListeners = new ArrayList<PropertyChangeListener>();
	}
	
	public final int Count(boolean state)
	{
		// Counts the positions equal to state, so Count(true) on [true,false,true] is 2.
		int count=0;
		boolean[] array=toArray();
		for(boolean b : array)
			if(b==state)
				count++;
		return count;
	}
	
	public final void setItem(int index, boolean value)
	{
		set(index, value);
		
		if(locked)
			FirePropertyChange();		
	}
	
	public final void BeginUpdate()
	{
		// Nested batches are refused: a second BeginUpdate before EndUpdate throws instead of
		// being counted.
		if(!locked)
			throw new UnsupportedOperationException("Mask update already in progress.");
		locked=false;
	}
	
	public final void EndUpdate()
	{
		if(locked)
			throw new UnsupportedOperationException("Mask update not in progress.");
		locked=true;
		// Fires once for everything changed since BeginUpdate, even if nothing changed.
		FirePropertyChange();		
	}
	
	public final int[] GetSelectedIndexes()
	{
		// Collects the positions that are set, so [true,false,true] yields {0,2}.
		IntArray v=new IntArray(size());
		for(int i=0;i<size();i++)
		{
			if(get(i))
				v.add(i);
		}
		v.trimToSize();
		return v.toArray();
	}
	
	public final void SetSelectedIndexes(Iterable<Integer> selectedIndexes, boolean clearFirst)
	{
		// When clearFirst is set and no batch is open, Clear fires its own event here. Listeners
		// then see two events: one for the cleared mask and one after the indexes are set.
		if(clearFirst)
			Clear();
		for(Integer i : selectedIndexes)
			set(i, true);
		if(locked)
			FirePropertyChange();
	}
	
	public final Mask GetUnion(Mask other)
	{
		boolean[] arrayL=toArray();
		boolean[] arrayO=other.getArray();
		// Null marks a length mismatch, so callers must check the result.
		if(arrayL.length!=arrayO.length)
			return null;
		for(int i=0;i<arrayL.length;i++)
			arrayL[i]=arrayL[i] || arrayO[i];
		return new Mask(arrayL);
	}
	
	public final Mask GetNot()
	{
		boolean[] arrayL=toArray();
		for(int i=0;i<arrayL.length;i++)
			arrayL[i]=!arrayL[i];
		return new Mask(arrayL);
	}

	public final Mask GetXor(Mask other)
	{
		boolean[] arrayL=toArray();
		boolean[] arrayO=other.getArray();
		if(arrayL.length!=arrayO.length)
			return null;
		for(int i=0;i<arrayL.length;i++)
			arrayL[i]^=arrayO[i];
		return new Mask(arrayL);
	}

	public final void OrWith(Mask other)
	{
		boolean[] arrayL=getArray();
		boolean[] arrayO=other.getArray();
		// Unlike AndWith, a length mismatch returns silently and fires no event.
		if(arrayL.length!=arrayO.length)
			return;
		for(int i=0;i<arrayL.length;i++)
			arrayL[i]|=arrayO[i];
		if(locked)
			FirePropertyChange();		
	}
	
	public final int OrCount(Mask other)
	{
		int count=0;
		boolean[] arrayL=getArray();
		boolean[] arrayO=other.getArray();
		if(arrayL.length!=arrayO.length)
			return -1;
		for(int i=0;i<arrayL.length;i++)
			if( arrayL[i] || arrayO[i])
				count++;
		return count;
	}
	
	public final Mask GetIntersection(Mask other)
	{
		boolean[] arrayL=toArray();
		boolean[] arrayO=other.getArray();
		if(arrayL.length!=arrayO.length)
			return null;
		for(int i=0;i<arrayL.length;i++)
			arrayL[i]= arrayL[i] && arrayO[i];
		return new Mask(arrayL);
	}
	
	public final boolean Matches(Mask other)
	{
		if(other==null)
			return false;
		if(other==this)
			return true;
		// AndCount counts positions set in both masks, so this holds only when every position is
		// true in both. Differing lengths give -1 and so false. For example, [true,true] matches
		// [true,true] but not [true,false].
		return AndCount(other)==size();
	}
	
	public final void AndWith(Mask other)
	{
		if(other.size()!=size())
			throw new UnsupportedOperationException("cannot and, masks not same length");
		boolean[] intern = getArray();
		boolean[] external = other.toArray();
		for(int i=0;i<intern.length;i++)
			intern[i]&=external[i];
		if(locked)
			FirePropertyChange();
	}
	
	public final int AndCount(Mask other)
	{
		int count=0;
		boolean[] arrayL=getArray();
		boolean[] arrayO=other.getArray();
		if(arrayL.length!=arrayO.length)
			return -1;
		for(int i=0;i<arrayL.length;i++)
			if( arrayL[i] && arrayO[i])
				count++;
		return count;
	}
	
	public final void UpdateFrom(Mask other)
	{
		if(other.size()!=size())
			setSize(other.size());
		UpdateFrom(other.toArray());
	}
	
	public final void UpdateFrom(boolean[] other)
	{
		if(other.length!=size())
			setSize(other.length);
		// Copies every value of other into the start of elementData and then notifies.
		System.arraycopy(other, 0, elementData, 0, other.length);
		if(locked)
			FirePropertyChange();		
	}
	

	public final void Clear()
	{
		Arrays.fill(elementData, false);
		if(locked)
			FirePropertyChange();
	}
	
	public final void Fill(boolean value)
	{
		Arrays.fill(getArray(), value);
		if(locked)
			FirePropertyChange();
	}

	public final void FillRange(boolean value,int start, int stop)
	{
		// start is inclusive and stop exclusive. Arrays.fill throws if start > stop or if either
		// lies outside the array.
		Arrays.fill(getArray(), start,stop, value);
		if(locked)
			FirePropertyChange();
	}

	@Override
	public boolean get(int index)
	{
		return super.get(index);
	}
	
	protected final void FirePropertyChange()
	{
		// Old and new values are both null, so listeners learn only that the mask changed and must
		// read it again.
		PropertyChangeEvent event = new PropertyChangeEvent(this, "SelectionMaskChanged", null, null);
		for (PropertyChangeListener propertyChangeListener : propertyChangeListeners)
			propertyChangeListener.propertyChange(event);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		// contains uses equals, so an equal listener added twice still gets one call per event.
		if (!propertyChangeListeners.contains(listener))
			propertyChangeListeners.add(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		propertyChangeListeners.remove(listener);
	}
}
