/*
 * Flags printf/scanf-family calls whose literal format string uses a float conversion while the
 * build configuration does not enable float formatting support. processAst runs only for projects
 * with one of the listed natures and walks every expression with FormatStringVisitor. For each
 * call whose callee text exactly equals a table entry, detectFaultyArguments inspects the format
 * argument, then the default configuration's toolchain option and linker other-flags, reporting on
 * the call node. The static tables are fixed at class load and only read afterwards.
 */
package com.st.stm32cube.ide.mcu.ide.oss.source.checker;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.codan.core.cxx.model.AbstractIndexAstChecker;
import org.eclipse.cdt.core.CCProjectNature;
import org.eclipse.cdt.core.CProjectNature;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTInitializerClause;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class MCUFloatFormattingSupportChecker extends AbstractIndexAstChecker {

	private static final String ER_ID =
			"com.st.stm32cube.ide.mcu.ide.oss.source.checker.libnano.problem";
	/**
	 * Matches %, at most one flag character, width digits, precision or star characters, an
	 * optional l/L, then f; for example "%.2f", "%5.1f" and "%lf" match, while "%d" and "%e" do
	 * not.
	 */
	private static final Pattern FLOAT_FORMAT_PATTERN =
			Pattern.compile("%[\\-\\+ 0#]?[0-9]*[.0-9\\*]*[lL]?f");
	/**
	 * Each entry pairs a callee name with the zero-based position of its format argument, e.g.
	 * snprintf(buf, size, fmt) has index 2 and fprintf(stream, fmt) has index 1.
	 */
	private static final VulnerableFunction[] VULNERABLE_FUNCTIONS = new VulnerableFunction[] {
																								new VulnerableFunction("scanf", 0),
																								new VulnerableFunction("fscanf", 1),
																								new VulnerableFunction("fwscanf", 1),
																								new VulnerableFunction("wscanf", 0),
																								new VulnerableFunction("swscanf", 1),
																								new VulnerableFunction("sscanf", 1),
																								new VulnerableFunction("printf", 0),
																								new VulnerableFunction("fprintf", 1),
																								new VulnerableFunction("dprintf", 1),
																								new VulnerableFunction("sprintf", 1),
																								new VulnerableFunction("snprintf", 2),
																								new VulnerableFunction("vprintf", 0),
																								new VulnerableFunction("vfprintf", 1),
																								new VulnerableFunction("vdprintf", 1),
																								new VulnerableFunction("vsprintf", 1),
																								new VulnerableFunction("vsnprintf", 2),
	};

	private static final String SCANF = "scanf";
	private static final String PRINTF = "printf";

	/**
	 * find() locates the family inside a longer name, so "vsnprintf" yields "printf" and "fwscanf"
	 * yields "scanf"; that text is the key into REQUIRED_FLOAT_LINKER_OPT.
	 */
	private static final Pattern FUNCTIONS_PATTERN = Pattern.compile("scanf|printf");

	private static final Map<String, Pattern> REQUIRED_FLOAT_LINKER_OPT = new HashMap<>();

	private static final List<String> SUPPORTED_NATURES = new ArrayList<>();

	static {
		// The \s* lets both "-u_scanf_float" and "-u _scanf_float" in the flags satisfy the check.
		REQUIRED_FLOAT_LINKER_OPT.put(SCANF, Pattern.compile("-u\\s*_scanf_float"));
		REQUIRED_FLOAT_LINKER_OPT.put(PRINTF, Pattern.compile("-u\\s*_printf_float"));

		SUPPORTED_NATURES.add("com.st.stm32cube.ide.mcu.MCUProjectNature");
		SUPPORTED_NATURES.add("com.st.stm32cube.ide.mcu.MCUSingleCpuProjectNature");
	}

	@Override
	public void processAst(IASTTranslationUnit ast) {
		final IProject project = this.getContext().getResource().getProject();

		// The AST is visited at most once, on the first nature the project has; a CoreException
		// while querying one nature is logged and the loop moves on to the next nature.
		for (String nature : SUPPORTED_NATURES) {
			try {
				if (project.hasNature(nature)) {
					ast.accept(new FormatStringVisitor());
					return;
				}
			} catch (CoreException e) {
				MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.ide", e);
			}
		}
	}

	/**
	 * Immutable pairing of a callee name with its format-argument index, shared read-only through
	 * VULNERABLE_FUNCTIONS.
	 */
	private static final class VulnerableFunction {

		private final String name;
		private final int formatStringArgumentIndex;

		private VulnerableFunction(final String name,
								   final int formatStringArgumentIndex) {
			this.name = name;
			this.formatStringArgumentIndex = formatStringArgumentIndex;
		}

		public String getName() {
			return this.name;
		}

		public int getFormatStringArgumentIndex() {
			return this.formatStringArgumentIndex;
		}

	}

	private class FormatStringVisitor extends ASTVisitor {

		private FormatStringVisitor() {
			// Without this flag visit(IASTExpression) would never be invoked; returning
			// PROCESS_CONTINUE afterwards keeps descending, so calls nested inside other calls'
			// arguments are checked too.
			shouldVisitExpressions = true;
		}

		@Override
		public int visit(final IASTExpression expression) {
			if (expression instanceof IASTFunctionCallExpression) {
				final IASTFunctionCallExpression callExpression =
						(IASTFunctionCallExpression) expression;
				final VulnerableFunction vulnerableFunction =
						getVulnerableFunctionForExpression(callExpression);
				if (vulnerableFunction == null) {
					return ASTVisitor.PROCESS_CONTINUE;
				}
				final IASTInitializerClause[] arguments = callExpression.getArguments();
				final int stringArgumentIndex = vulnerableFunction.getFormatStringArgumentIndex();
				try {
					detectFaultyArguments(callExpression, arguments, stringArgumentIndex);
				} catch (CoreException | BuildException e) {
					MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.ide", e);
				}
			}
			return ASTVisitor.PROCESS_CONTINUE;
		}

		private VulnerableFunction getVulnerableFunctionForExpression(
				final IASTFunctionCallExpression callExpression) {
			// The raw signature is the callee's source text, so a match needs the exact spelling;
			// "(printf)" or a call through a pointer variable finds no entry and returns null.
			final String rawSignature = callExpression.getFunctionNameExpression().getRawSignature();
			for (int i = 0; i < VULNERABLE_FUNCTIONS.length; i++) {
				if (VULNERABLE_FUNCTIONS[i].getName().equals(rawSignature)) {
					return VULNERABLE_FUNCTIONS[i];
				}
			}
			return null;
		}

		/**
		 * Reports a problem when a float format is used but the linker flags
		 * do not pull in float support for printf/scanf.
		 */
		private void detectFaultyArguments(final IASTFunctionCallExpression callExpression,
										   final IASTInitializerClause[] arguments,
										   final int formatStringArgumentIndex)
			throws CoreException, BuildException {
			// E.g. snprintf called with two arguments gives 2 - 1 = 1 < 2, so the call is skipped.
			if (arguments.length - 1 < formatStringArgumentIndex) {
				// not enough arguments
				return;
			}
			final IASTInitializerClause formatArgument = arguments[formatStringArgumentIndex];
			if (!(formatArgument instanceof IASTLiteralExpression)) {
				// not a string literal(probably a variable)
				return;
			}
			// The raw signature keeps the surrounding quotes, which does not affect the unanchored
			// find().
			final String formatArgumentValue = formatArgument.getRawSignature();
			if (FLOAT_FORMAT_PATTERN.matcher(formatArgumentValue).find()) {
				final IProject project = getContext().getResource().getProject();

				final IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
				final IConfiguration conf = buildInfo.getDefaultConfiguration();
				final Matcher matcher = FUNCTIONS_PATTERN.matcher(callExpression
						.getFunctionNameExpression()
						.getRawSignature());
				// matcher.find() must succeed before group() is called; the matched text selects
				// both the toolchain option and the required linker flag.
				if (project != null && matcher.find()) {
					final String fctKey = matcher.group();
					String linkerId;
					String ldflagsOptId;
					IOption opt;

					final IToolChainInfo tcInfo = ToolChainHelper.getToolChainInfo(conf);

					// C++ nature is tested first, so a project with both natures uses the C++
					// linker ids; a project with neither gets no report.
					if (project.hasNature(CCProjectNature.CC_NATURE_ID)) {
						linkerId = tcInfo.getToolCppLinkerId();
						ldflagsOptId = tcInfo.getToolCppLinkerOtherflagsId();
					} else if (project.hasNature(CProjectNature.C_NATURE_ID)) {
						linkerId = tcInfo.getToolCLinkerId();
						ldflagsOptId = tcInfo.getToolCLinkerOtherflagsId();
					} else {
						return;
					}

					if (fctKey.equals(PRINTF)) {
						opt = conf.getToolChain().getOptionBySuperClassId(tcInfo.getBuildOptionPrintfFloatNanoId());
					} else if (fctKey.equals(SCANF)) {
						opt = conf.getToolChain().getOptionBySuperClassId(tcInfo.getBuildOptionScanfFloatNanoId());
					} else {
						return;
					}

					// When the toolchain's float-support boolean option is set, the linker flags
					// are not examined and nothing is reported.
					if (opt != null && opt.getBooleanValue()) {
						return;
					}

					// Every linker tool instance is examined and each one lacking the required
					// flag produces its own report; tools without the other-flags option are
					// skipped, and with no tools nothing is reported.
					for (final ITool tool : conf.getToolsBySuperClassId(linkerId)) {
						opt = tool.getOptionBySuperClassId(ldflagsOptId);
						if (opt == null) {
							continue;
						}

						if (!REQUIRED_FLOAT_LINKER_OPT.get(fctKey)
								.matcher(opt.getValue().toString())
								.find()) {
							reportProblem(
									ER_ID,
									callExpression,
									REQUIRED_FLOAT_LINKER_OPT.get(fctKey).pattern().replaceAll("\\\\s\\*", " "));
						}
					}
				}
			}
		}

	}

}
