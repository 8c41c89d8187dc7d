// Stand-in for CDT managed build's tool chain.
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain {

	IOption getOptionBySuperClassId(String id);

}
