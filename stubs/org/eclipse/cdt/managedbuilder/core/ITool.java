// Stand-in for CDT managed build's tool.
package org.eclipse.cdt.managedbuilder.core;

public interface ITool {

	IOption getOptionBySuperClassId(String id);

}
