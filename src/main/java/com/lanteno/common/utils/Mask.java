package com.lanteno.common.utils;

import com.lanteno.common.utils.array.BooleanArray;
import com.lanteno.common.utils.array.IntArray;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;

/************************************************************
 * representation of a boolean mask array.
 * masks run along with regular data arrays, keeping track 
 * of which indices are selected in the data set and which 
 * are not.  in the typical usage, true represents a selected 
 * element, while false represents a non-selected element,
 * however there may be circumstances when the interpretation 
 * is reversed.
 ***********************************************************/
public class Mask extends BooleanArray {

	// private data 
	private static final long serialVersionUID = 1L;
	/**
	 * Despite the name, true means no batch update is in progress, so every change fires an event
	 * at once; beginUpdate sets it false to hold events until endUpdate.
	 */
	private boolean locked=true;
	private ArrayList<PropertyChangeListener> propertyChangeListeners;
	
	
	/************************************************************************
	 * construct a mask with the given initial capacity.
	 * @param nElems the number of mask items initially allocated 
	 ***********************************************************************/
	public Mask( int nElems ) {
		super(nElems); 		// construct the underlying array
		this.propertyChangeListeners = new ArrayList<PropertyChangeListener>();
	}

	/*****************************************************************************
	 * construct an empty mask.
	 ****************************************************************************/
	public Mask() { 
		this(0);
	}

	/**********************************************************
	 * construct a mask from some existing data.
	 * @param data the data array from which to take the mask
	 * @see BooleanArray#BooleanArray(boolean[])
	 *********************************************************/
	public Mask( boolean[] data ) {
		super(data);
		this.propertyChangeListeners = new ArrayList<PropertyChangeListener>();
	}
	
	
	/************************************************************
	 * get a count of the mask entries that match the given value.
	 * 
	 * @param value the value that may be in the array
	 * @return the number of internal entries that equal the value.
	 ***********************************************************/
	public final int count( boolean value ){
		int count = 0;
		// toArray is used rather than the backing array so only the logical elements are counted,
		// not spare capacity.
		boolean[] arr = this.toArray();
		for (boolean b : arr)
			if ( b == value ){
				count++;
			}
		return count;
	}
	
	/*******************************************************
	 * set an item in the mask array.
	 * 
	 * @param index into the array
	 * @param value the new value
	 *******************************************************/
	public final void setItem( int index, boolean value ){
		// Calls set rather than setItem on the parent, so a change inside an update batch fires no
		// event until endUpdate.
		this.set(index, value);
		if ( this.locked ){
			firePropertyChange();			
		}
	}
	
	
	/*************************************************************
	 * start the update process for the mask, so that a property
	 * change event is not sent on every mask change, but only at
	 * the conclusion of the update.
	 ************************************************************/
	public final void beginUpdate(){
		// Batches do not nest; a second beginUpdate before endUpdate throws.
		if ( !this.locked ){
			throw new UnsupportedOperationException("Mask update already in progress.");
		}
		this.locked = false;
	}
	
	/***************************************************************
	 * conclude the mask update process.
	 **************************************************************/
	public final void endUpdate(){
		if ( this.locked ){
			throw new UnsupportedOperationException("Mask update not in progress.");			
		}
		// Ending a batch always fires exactly one event, even if nothing changed.
		this.locked = true;
		firePropertyChange();
	}
	
	/**********************************************************************
	 * convenience method for retrieving the indices that are marked
	 * "true" in the mask.
	 * 
	 * @return an array containing the indices in the mask that are true.
	 *********************************************************************/
	public final int[] getSelectedIndexes(){
		// Capacity is the full size so adds never grow the list; trimToSize then sizes the result
		// to the true count.
		IntArray v = new IntArray(super.size());
		for ( int i = 0; i < super.size(); i++){
			if ( super.get(i) ){
				v.add(i);
			}
		}
		v.trimToSize();
		return v.toArray();
	}
	
	/**************************************************************************
	 * convenience method for setting the "true" indices in the mask.
	 * 
	 * @param indices the collection of indices that should be made true.
	 * @param resetFirst whether the values in the mask should all be set false first;
	 * 					false means that the indices simply get added to those that are 
	 * 					already true in the mask.
	 *************************************************************************/
	public final void setSelectedIndexes( Iterable<Integer> indices, boolean resetFirst ){
		if ( resetFirst ){
			clear();
		}
		// A null element in indices fails on unboxing, and an index past the size fails in set.
		for ( Integer i : indices ){
			super.set(i, true);
		}
		if ( this.locked ){
			firePropertyChange();
		}
	}
	
	
	
	
	/***************************************************************************
	 * primitive comparison method;  arithmetically 'or's the incoming 
	 * mask's data into a copy of the current mask. 
	 * 
	 * @param other the mask array with which to combine the current mask array.
	 * @return the 'or' of the two arrays as a new object.
	 **************************************************************************/
	public final Mask getUnion(Mask other){
		// Working on a copy leaves this mask unchanged; a length mismatch returns null rather than
		// throwing.
		boolean pL[] = this.toArray();
		boolean pO[] = other.getArray();
		if (pL.length != pO.length) {
			return null;
		}
		for (int i = 0; i < pL.length; i++) {
			pL[i] = pL[i]||pO[i];
		}
		return new Mask(pL);
	}
	
	
	/**
	 * Creates a new mask in which every value of this mask is inverted.
	 * @return Mask
	 */
	public final Mask getNot(){
		boolean pL[] = this.toArray();
		for (int i = 0; i < pL.length; i++) {
			pL[i] = !pL[i];
		}
		return new Mask(pL);
	}
	
	/***************************************************************************
	 * primitive comparison method;  arithmetically 'xor's the incoming 
	 * mask's data into a copy of the current mask. 
	 * 
	 * @param other the mask array with which to combine the current mask array.
	 * @return the 'xor' of the two arrays as a new object.
	 **************************************************************************/
	public final Mask getXor( Mask other){
		boolean pL[] = this.toArray();
		boolean pO[] = other.getArray();
		if (pL.length != pO.length) {
			return null;
		}
		for (int i = 0; i < pL.length; i++) {
			pL[i] = pL[i]^pO[i];
		}
		return new Mask(pL);
	}

	
	/******************************************************************************************
	 * high-speed comparison method;  arithmetically 'or's the other data
	 * into the current one, overlaying it. 
	 * 
	 * @param other the mask array with which to combine the current mask array.
	 *****************************************************************************************/
	public final void orWith( Mask other){
		// The backing array is modified in place here, and mismatched lengths are silently ignored
		// with no event.
		boolean pL[] = this.getArray();
		boolean pO[] = other.getArray();
		if (pL.length != pO.length) {
			return;
		}
		for (int i = 0; i < pL.length; i++) {
			pL[i] |=pO[i];
		}
		if ( this.locked ){
			firePropertyChange();
		}
	}
	
	/*************************************************************
	 * method counts the number of true values in a combined 'or'
	 * operation.
	 *  
	 * @param other the mask array with which to combine the current mask array.
	 * @return the count of the number of trues resulting from
	 * 			'or'ing the two masks together.
	 ************************************************************/
	public final int orCount( Mask other ) {
		int count = 0;
		boolean pL[] = this.getArray();
		boolean pO[] = other.getArray();
		if (pL.length != pO.length) {
			// -1 signals mismatched lengths, which a count can never otherwise be.
			return -1;
		}
		for (int i = 0; i < pL.length; i++) {
			if ( pL[i] || pO[i] )
				count++;
		}
		return count;
	}
	
	/**************************************************************************
	 * combine the two arrays, using an 'and' operation.
	 * 
	 * @param other the mask array with which to combine the current mask array.
	 * @return a new mask object that is the result of 'and'ing the two masks together.
	 *************************************************************************/
	public final Mask getIntersection(Mask other) {
		// toArray yields only the logical elements, so the length check compares real sizes rather
		// than capacities.
		boolean pL[] = this.toArray();		// get actual elements!
		boolean pO[] = other.getArray();
		if (pL.length != pO.length) {
			return null;
		}
		for (int i = 0; i < pL.length; i++) {
			pL[i] = pL[i]&&pO[i];
		}
		return new Mask(pL);
	}

	/**************************************************************************
	 * test the current mask against another, to see whether every
	 * entry is true in both masks.
	 * 
	 * @param other
	 *            will be compared with the current object
	 * @return true, if the other mask is this one or all entries are true in both masks.
	 **************************************************************************/
	public final boolean matches(Mask other) {
		if (other == null)
			return false;
		if (other == this )
			return true;
		// True only when every entry of this mask is true in both, so two all-false masks of equal
		// size do not match.
		return ( andCount(other) == this.size());
	}

	/*************************************************************************
	 * high-speed comparison method;  arithmetically 'and's the other data
	 * into the current one, overlaying it. 
	 * 
	 * @param other the mask array with which to combine the current mask array.
	 *************************************************************************/
	public final void andWith(Mask other){
		if ( other.size() != this.size() ) {
			throw new UnsupportedOperationException( "cannot and, masks not same length");
		}
		boolean[] pL = this.getArray();
		boolean[] pO = other.toArray();
		for ( int i = 0; i < pL.length; i++ ) {
			pL[i] &= pO[i];
		}
		if ( this.locked ){
			firePropertyChange();
		}
	}

	/***********************************************************************
	 * counts the number of items set in an overlay operation.
	 * 
	 * @param other the mask array with which to combine the current mask array.
	 * @return the total number of items that are TRUE in the current mask
	 * 			as a result of 'and'ing with the two arrays.
	 **********************************************************************/
	public final int andCount(Mask other) {
		int count = 0;
		boolean[] pL = this.getArray();
		boolean[] pO = other.getArray();
		if (pL.length != pO.length) {
			return -1;
		}
		for (int i = 0; i < pL.length; i++) {
			if (pL[i] && pO[i]) {
				count++;
			}
		}
		return count;
	}

	/***********************************************************************
	 * method for copying data from one mask to this one.
	 * 
	 * @param other the mask from which to copy the data.
	 **********************************************************************/
	public final void updateFrom( Mask other ) {
		// Resize first so the copy in updateFrom(boolean[]) fits the backing array.
		if ( other.size() != this.size() ) {
			this.setSize(other.size());
		}
		this.updateFrom( other.toArray() );
	}

	/************************************************************************
	 * method for copying data from one mask to this one.
	 * 
	 * @param other the mask from which to copy the data.
	 ***********************************************************************/
	public final void updateFrom( boolean[] other ) {
		if (other.length != this.size()) {
			this.setSize(other.length);
		}
		// The copy assumes elementData is at least other.length long after setSize.
		System.arraycopy(other, 0, elementData, 0, other.length);
		if ( this.locked ){
			firePropertyChange();
		}
	}

	@Override
	/******************************************************************
	 * sets all indices of the mask to false.
	 ******************************************************************/
	public final void clear() {
		// Fills the whole backing array, including any capacity beyond size.
		Arrays.fill(elementData,false);
		if ( this.locked ){
			firePropertyChange();
		}
	}

	
	/*********************************************************
	 * fill the array using the given value.
	 * 
	 * @param value the new value for the array.
	 *********************************************************/
	public final void fill( boolean value ){
		Arrays.fill(this.getArray(),value);
		if ( this.locked ){
			firePropertyChange();
		}
	}
	
	
	@Override
	/*********************************************************
	 * get the value at the given index.
	 * 
	 * @param index into the array
	 * @return the value at the given index.
	 *********************************************************/
	public boolean get( int index ){
		return super.get(index);
	}
	
	
	/**************************************************************
	 * fill a range to a certain value.
	 * 
	 * @param value the value to place in the array.
	 * @param index0 the starting index
	 * @param index1 the (exclusive) ending index
	 **************************************************************/
	public final void fillRange(boolean value, int index0, int index1 ){
		Arrays.fill(this.getArray(),index0,index1,value);
		if ( this.locked ){
			firePropertyChange();
		}
	}
	
	
	/*****************************************************
	 * register a class to listen for changes to the mask.
	 * 
	 * @param listener an object registering for service.
	 ****************************************************/
	 public void addPropertyChangeListener(
			 final PropertyChangeListener listener) {
		// Duplicate registrations are ignored, so each listener receives each event once.
		if (! propertyChangeListeners.contains(listener)) {
			propertyChangeListeners.add(listener);
		}
	}

	/**************************************************************
	 * the registered listeners no longer want updates from this
	 * object.
	 * 
	 * @param listener the object that no longer listens.
	 *************************************************************/
	public void removePropertyChangeListener(
			final PropertyChangeListener listener) {
		propertyChangeListeners.remove(listener);
	}

	
	/**************************************************************
	 * helper method for broadcasting to the listeners of this object
	 * whenever the underlying data changes.
	 **************************************************************/
	protected final void firePropertyChange() {
		// Old and new values are both null, so listeners learn only that the mask changed, not
		// what changed.
		PropertyChangeEvent evt = new PropertyChangeEvent(this, "SelectionMaskChanged",
				null, null);
		// A listener that adds or removes listeners while being notified makes this loop throw a
		// ConcurrentModificationException.
		for ( PropertyChangeListener propertyChangeListener : propertyChangeListeners ) {
			propertyChangeListener.propertyChange(evt);
		}
	}
	
	
	
	
}
