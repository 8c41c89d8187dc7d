/*
 * Gives the tool and option ids of one fixed GNU tool chain, each built on a shared prefix.
 * getToolChainInfo returns that single instance for any configuration, null included, which is how
 * the example and the tests call it.
 */
package com.st.stm32cube.ide.mcu.toolchain;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

public final class ToolChainHelper {

	private static final String PREFIX = "com.st.stm32cube.ide.mcu.gnu.managedbuild.";

	private static final IToolChainInfo GNU_TOOLS_FOR_STM32 = new IToolChainInfo() {

		@Override
		public String getToolCLinkerId() {
			return PREFIX + "tool.c.linker";
		}

		@Override
		public String getToolCLinkerOtherflagsId() {
			// Built on the tool id, so the result is PREFIX followed by
			// "tool.c.linker.option.otherflags"; the C++ linker id follows the same pattern.
			return getToolCLinkerId() + ".option.otherflags";
		}

		@Override
		public String getToolCppLinkerId() {
			return PREFIX + "tool.cpp.linker";
		}

		@Override
		public String getToolCppLinkerOtherflagsId() {
			return getToolCppLinkerId() + ".option.otherflags";
		}

		@Override
		public String getBuildOptionPrintfFloatNanoId() {
			return PREFIX + "option.nanoprintffloat";
		}

		@Override
		public String getBuildOptionScanfFloatNanoId() {
			return PREFIX + "option.nanoscanffloat";
		}

	};

	/**
	 * The configuration is ignored.
	 */
	public static IToolChainInfo getToolChainInfo(final IConfiguration conf) {
		return GNU_TOOLS_FOR_STM32;
	}

}
