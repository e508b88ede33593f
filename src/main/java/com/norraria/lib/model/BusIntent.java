/*
 * Holds an action string and a Bundle of typed extras behind an Intent-like API. It can be built
 * from an action, copied from another BusIntent, or taken from an Intent.
 */
package com.norraria.lib.model;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

public class BusIntent  {
    /**
     * Starts out empty, so putExtra works right after the action constructor.
     */
    private Bundle mExtraBundle = new Bundle();
    private String mAction;

    public BusIntent(String action) {
        this.mAction = action;
    }

    /**
     * Shares the other object's Bundle rather than copying it. An extra put on either object is
     * therefore visible through both.
     */
    public BusIntent(BusIntent o) {
        this.mAction = o.mAction;
        this.mExtraBundle = o.mExtraBundle;
    }

    /**
     * A null Intent, or one with no extras, leaves the extras empty.
     */
    public BusIntent(Intent i) {
        if (i != null) {
            this.mAction = i.getAction();
            if (i.getExtras() != null) this.mExtraBundle = i.getExtras();
        }
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public void putExtra(String key, String value) {
        mExtraBundle.putString(key, value);
    }

    public void putExtra(String key, int value) {
        mExtraBundle.putInt(key, value);
    }

    public void putExtra(String key, boolean value) {
        mExtraBundle.putBoolean(key, value);
    }

    public void putExtra(String name, Parcelable value) {
        mExtraBundle.putParcelable(name, value);
    }

    public String getStringExtra(String key) {
        return mExtraBundle.getString(key);
    }

    /**
     * Returns defaultValue when the key is absent, so a stored 0 and a missing key look the same
     * if the default is also 0.
     */
    public int getIntExtra(String key, int defaultValue) {
        return mExtraBundle.getInt(key, defaultValue);
    }

    public boolean getBooleanExtra(String key, boolean defaultValue) {
        return mExtraBundle.getBoolean(key, defaultValue);
    }

    /**
     * @see android.content.Intent#getParcelableExtra(String)
     */
    public <T extends Parcelable> T getParcelableExtra(String name) {
        // T is chosen by the caller without any check. A value stored under this name with another
        // type fails only where the result is assigned.
        return mExtraBundle == null ? null : mExtraBundle.<T>getParcelable(name);
    }


    /**
     * @see android.content.Intent#getParcelableArrayListExtra(String)
     */
    public <T extends Parcelable> ArrayList<T> getParcelableArrayListExtra(String name) {
        return (mExtraBundle == null) ? null : mExtraBundle.<T>getParcelableArrayList(name);
    }

    public Bundle getExtras() {
        // Returns a new Bundle built from the extras, so adding or removing keys on the result
        // leaves this object unchanged. The values inside are still the same objects.
        return mExtraBundle != null ? new Bundle(mExtraBundle) : null;
    }


    @Override
    public String toString() {
        return "BusIntent{" +
                "mExtraBundle=" + mExtraBundle.toString() +
                ", mAction='" + mAction + '\'' +
                '}';
    }
}
