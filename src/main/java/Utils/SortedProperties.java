package Utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Properties that are written by store() with their keys in sorted order. Java 8 store() walks
 * keys(), later versions walk entrySet(), so both (and keySet()) give sorted snapshots.
 */
@SuppressWarnings("serial")
public class SortedProperties extends java.util.Properties {

	@Override
	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(new TreeSet<Object>(super.keySet()));
	}

	@Override
	public Set<Object> keySet() {
		return Collections.unmodifiableSet(new TreeSet<Object>(super.keySet()));
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		TreeMap<Object, Object> sorted = new TreeMap<Object, Object>();
		for (Map.Entry<Object, Object> entry : super.entrySet())
			sorted.put(entry.getKey(), entry.getValue());
		return Collections.unmodifiableSet(sorted.entrySet());
	}

	/**
	 * Copies all entries of source into this object.
	 */
	public void getCopy(SortedProperties source) {
		putAll(source);
	}
}
