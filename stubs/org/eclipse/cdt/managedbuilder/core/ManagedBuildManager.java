// Stand-in for CDT's managed build manager: keeps the option values handed in for each project.
package org.eclipse.cdt.managedbuilder.core;

import java.util.IdentityHashMap;
import java.util.Map;

import org.eclipse.core.resources.IResource;

public final class ManagedBuildManager {

	private static final Map<IResource, Map<String, Object>> OPTIONS = new IdentityHashMap<>();

	public static void setOptions(final IResource project, final Map<String, Object> options) {
		OPTIONS.put(project, options);
	}

	/**
	 * Builds info only from the map given to setOptions, which real CDT lacks; CDT reads the
	 * project's stored build settings.
	 */
	public static IManagedBuildInfo getBuildInfo(final IResource resource) {
		final Map<String, Object> options = OPTIONS.get(resource);
		final ITool tool = id -> options.containsKey(id) ? () -> options.get(id) : null;
		return () -> new IConfiguration() {

			@Override
			public IToolChain getToolChain() {
				return tool::getOptionBySuperClassId;
			}

			@Override
			public ITool[] getToolsBySuperClassId(final String id) {
				return new ITool[] { tool };
			}

		};
	}

}
