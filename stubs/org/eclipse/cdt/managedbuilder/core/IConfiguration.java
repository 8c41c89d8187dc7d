// Stand-in for CDT managed build's build configuration.
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration {

	IToolChain getToolChain();

	ITool[] getToolsBySuperClassId(String id);

}
