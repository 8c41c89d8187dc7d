/*
 * Supplies the string ids of a tool chain's C and C++ linker tools, their other-flags options and
 * its newlib-nano float options.
 */
package com.st.stm32cube.ide.mcu.toolchain;

public interface IToolChainInfo {

	String getToolCLinkerId();

	String getToolCLinkerOtherflagsId();

	String getToolCppLinkerId();

	String getToolCppLinkerOtherflagsId();

	String getBuildOptionPrintfFloatNanoId();

	String getBuildOptionScanfFloatNanoId();

}
