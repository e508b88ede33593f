/*
 * Adds selection helpers to SparseBooleanArray: one lists the keys whose value is true, the other
 * counts them.
 */
package com.norraria.lib;

import android.util.SparseBooleanArray;

import com.norraria.util.ALog;

import java.util.ArrayList;

/**
 * SparseBooleanArray whose helpers walk its entries and read each one's key and value.
 */
public class QuickBooleanArray extends SparseBooleanArray {
	
public QuickBooleanArray()
{
	super();
}

public QuickBooleanArray(int initialCapacity)
{
	super(initialCapacity);
}

public ArrayList<Integer> getSelection() {
	ArrayList<Integer> selection = new ArrayList<Integer>();
	
	// Keys come out in ascending order, since SparseBooleanArray keeps its keys sorted. Entries
	// stored as false are skipped.
	for ( int ii=0; ii<this.size(); ii++ ) 
	{
		if (this.valueAt(ii)) {
			selection.add(this.keyAt(ii));
		}
	}
	
	return selection;
}

public int getSelectionCount() {

	int count=0;
	for ( int ii=0; ii<this.size(); ++ii ) 
	{
		// Logging is limited to the first ten entries, but every entry is counted.
		if (ii < 10)
			ALog.out(keyAt(ii) + " : " + valueAt(ii) );
		
		if (this.valueAt(ii)) {
			count++;
		}
	}
	
	return count;
}




}
