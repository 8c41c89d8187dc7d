// Stand-in for CDT managed build's option: answers the value handed in.
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {

	default boolean getBooleanValue() throws BuildException {
		return (Boolean) getValue();
	}

	Object getValue();

}
