package com.zaldetia.remoting;

import java.util.Map;

/**
 * What every DTO offers for change tracking: its values by property name, and the names of the
 * properties in which it differs from an earlier version of itself.
 */
public interface ChangeSupport {

	Map getProperties();

	String[] getChangedPropertyNames(Object other);
}
