/*
 * Wraps Android resource lookup by name, so subclasses can read typed configuration values with a
 * fallback. The constructor captures the Resources and package name. Each reader asks
 * getIdentifier for a resource of the given name and type in that package, and returns the default
 * when the returned id is 0, meaning no such resource exists. Floats have no resource type of
 * their own here, so they are stored as string resources and parsed.
 */
package com.cynovik.kamikazelander.models;

import android.content.Context;
import android.content.res.Resources;

/************************************************************
 ** Simple access to model config params
 ************************************************************/
public abstract class ModelParams {
    /******************************************************************************************************************
     * Attributes
     *****************************************************************************************************************/
	/** Resources class */                    private final Resources res;
	/** package name */                       private final String packageName;

	/******************************************************************************************************************
	 * Constructor: all pretty generic
	 *****************************************************************************************************************/
	public ModelParams(Context context) {
		res = context.getResources();
		packageName = context.getPackageName();
	}

	/******************************************************************************************************************
	 * Interface: all functions use a parameter and a default value to return when the param was not found
	 *****************************************************************************************************************/
	/** boolean */
	public boolean readBooleanParam(String name, boolean defaultValue) {
		// getIdentifier returns 0 when no resource of this name and type exists, and that is the
		// only case that yields the default.
		int resID = res.getIdentifier(name, "bool", packageName);
		if (resID==0) {
			return defaultValue;
		}
		else {
			return res.getBoolean(resID);
		}
	}

	/** float */

	public float readFloatParam(String name, float defaultValue) {
		// Passing null as the default makes a missing resource detectable: null maps to the given
		// default, and anything else is parsed, so "2.5" gives 2.5F while a non-numeric string
		// throws NumberFormatException.
		String strParam = readStringParam(name, null);
		if (strParam==null) {
			return defaultValue;
		}
		else {
			return Float.parseFloat(strParam);
		}
	}

	/** int array */
	public int[] readIntegerArrayParam(String name, int[] defaultValue) {
		// Integer and string arrays share the "array" lookup type, so the two array readers differ
		// only in how the found resource is decoded.
		int resID = res.getIdentifier(name, "array", packageName);
		if (resID==0) {
			return defaultValue;
		}
		else {
			return res.getIntArray(resID);
		}
	}

	/** int */
	public int readIntegerParam(String name, int defaultValue) {
		int resID = res.getIdentifier(name, "integer", packageName);
		if (resID==0) {
			return defaultValue;
		}
		else {
			return res.getInteger(resID);
		}
	}

	/** string array */
	public String[] readStringArrayParam(String name, String[] defaultValue) {
		int resID = res.getIdentifier(name, "array", packageName);
		if (resID==0) {
			return defaultValue;
		}
		else {
			return res.getStringArray(resID);
		}
	}

	/** string */
	public String readStringParam(String name, String defaultValue) {
		int resID = res.getIdentifier(name, "string", packageName);
		if (resID==0) {
			return defaultValue;
		}
		else {
			return res.getString(resID);
		}
	}
}
