package com.norraria.lib;

import android.util.SparseBooleanArray;

import com.norraria.util.ALog;

import java.util.ArrayList;

/**
 * SparseBooleanArray whose helpers walk positions 0 to size()-1 and look up each one as a key.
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

/**
 * Keys come back in ascending order.
 */
public ArrayList<Integer> getSelection() {
	ArrayList<Integer> selection = new ArrayList<Integer>();
	
	for ( int ii=0; ii<this.size(); ii++ ) 
	{
		if (this.get(ii)) {
			selection.add(ii);
		}
	}
	
	return selection;
}

public int getSelectionCount() {

	int count=0;
	for ( int ii=0; ii<this.size(); ++ii ) 
	{
		// Only the first ten entries are logged, to keep the output short.
		if (ii < 10)
			ALog.out(ii + " : " + get(ii) );
		
		if (this.get(ii)) {
			count++;
		}
	}
	
	return count;
}




}
