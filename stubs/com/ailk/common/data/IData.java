package com.ailk.common.data;

import java.util.Map;

/**
 * Stand-in for the maker's data library (not published): a map of named values.
 */
public interface IData extends Map<String, Object> {
	/** The value's text, or null when the name is absent. */
	String getString(String name);
}
