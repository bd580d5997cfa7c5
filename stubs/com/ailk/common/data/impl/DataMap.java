package com.ailk.common.data.impl;

import com.ailk.common.data.IData;

import java.util.HashMap;

/**
 * Stand-in for the maker's data library (not published): IData on a HashMap.
 */
public class DataMap extends HashMap<String, Object> implements IData {
	private static final long serialVersionUID = 1L;

	@Override
	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}
}
