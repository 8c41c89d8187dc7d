/*
 * Checks that the float-formatting checker reports printf- and scanf-family calls whose format
 * literal has a float conversion. It also checks that the checker stays silent when linker flags
 * or nano float options give that support, or when the project lacks the MCU nature. Each test
 * writes source into a temporary folder, runs it through CheckerExample with a nature set and an
 * option map, and compares the result with messages built by problem. The last test makes one
 * nature query throw and expects the error to be logged while checking goes on.
 */
package com.st.stm32cube.ide.mcu.ide.oss.source.checker;

import static org.junit.Assert.assertEquals;

import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MCUFloatFormattingSupportCheckerTest {

	private static final IToolChainInfo INFO = ToolChainHelper.getToolChainInfo(null);
	private static final String MCU = "com.st.stm32cube.ide.mcu.MCUProjectNature";
	private static final String C = "org.eclipse.cdt.core.cnature";
	private static final String PRINTF = "-u _printf_float";
	private static final String SCANF = "-u _scanf_float";
	private static final String BOTH = "void f(char *b) {\nprintf(\"%f\", 1.0);\nsscanf(b, \"%f\", b);\n}\n";

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private Path write(final String name, final String code) throws Exception {
		// The name given here is the prefix of every expected problem.
		return Files.writeString(this.folder.getRoot().toPath().resolve(name), code);
	}

	private List<String> check(final String name, final String code, final Set<String> natures,
			final Map<String, Object> options) throws Exception {
		return CheckerExample.check(write(name, code), natures, options);
	}

	private static Map<String, Object> flags(final String cFlags, final String cppFlags) {
		return Map.of(INFO.getToolCLinkerOtherflagsId(), cFlags, INFO.getToolCppLinkerOtherflagsId(), cppFlags);
	}

	/**
	 * For example, ("t.c", 3, PRINTF) gives "t.c:3: Float formatting needs -u _printf_float in the
	 * linker flags or the newlib-nano float option".
	 */
	private static String problem(final String file, final int line, final String flag) {
		return file + ":" + line + ": Float formatting needs " + flag
				+ " in the linker flags or the newlib-nano float option";
	}

	@Test
	public void printfFloatIsReported() throws Exception {
		final String code = "void f(char *b) {\nprintf(\"%d\", 1);\nprintf(\"%.2f\", 1.0);\nsnprintf(b, 8, \"%5.1f\", 2.0);\n}\n";
		assertEquals(List.of(problem("t.c", 3, PRINTF), problem("t.c", 4, PRINTF)),
				check("t.c", code, Set.of(MCU, C), flags("", "")));
	}

	@Test
	public void scanfFloatIsReported() throws Exception {
		assertEquals(List.of(problem("t.c", 2, SCANF)),
				check("t.c", "void f(char *b) {\nsscanf(b, \"%f\", b);\n}\n", Set.of(MCU, C), flags("", "")));
	}

	@Test
	public void rulesSilenceOrSkip() throws Exception {
		assertEquals(List.of(problem("t.c", 3, SCANF)), check("t.c", BOTH, Set.of(MCU, C),
				Map.of(INFO.getBuildOptionPrintfFloatNanoId(), true, INFO.getToolCLinkerOtherflagsId(), "")));
		// The printf flag is found even when other flags come before it.
		assertEquals(List.of(problem("t.c", 3, SCANF)), check("t.c", BOTH, Set.of(MCU, C), flags("-lm " + PRINTF, "")));
		final Set<String> cpp = Set.of(MCU, C, "org.eclipse.cdt.core.ccnature");
		// For a C++ project only the C++ linker flags count, so flags placed in the C linker
		// option leave both calls reported.
		assertEquals(List.of(problem("t.cpp", 2, PRINTF), problem("t.cpp", 3, SCANF)),
				check("t.cpp", BOTH, cpp, flags(PRINTF + SCANF, "")));
		assertEquals(List.of(), check("t.cpp", BOTH, cpp, flags("", PRINTF + SCANF)));
		// Without the MCU nature nothing is reported.
		assertEquals(List.of(), check("t.c", BOTH, Set.of(C), flags("", "")));
		// Neither a conditional format nor "%f" passed as sprintf's only argument, which is the
		// buffer position, is reported.
		assertEquals(List.of(), check("t.c", "void f(int c) {\nprintf(c ? \"%f\" : \"%d\", 1.0);\nsprintf(\"%f\");\n}\n",
				Set.of(MCU, C), flags("", "")));
	}

	@Test
	public void natureErrorIsLoggedAndNextNatureChecked() throws Exception {
		final CoreException error = new CoreException(Status.error("unreadable"));
		// Calls without arguments return the proxy; hasNature throws for the MCU nature and
		// otherwise answers from the single-CPU nature and C.
		final IProject project = (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(),
				new Class<?>[] { IProject.class }, (proxy, method, args) -> {
					if (args == null) {
						return proxy;
					}
					if (MCU.equals(args[0])) {
						throw error;
					}
					return Set.of("com.st.stm32cube.ide.mcu.MCUSingleCpuProjectNature", C).contains(args[0]);
				});
		final List<Throwable> thrown = new ArrayList<>();
		final Logger logger = Logger.getLogger("com.st.stm32cube.ide.mcu.ide");
		// The filter records each logged throwable and returns true, so records are still
		// published.
		logger.setFilter(record -> thrown.add(record.getThrown()));
		// The problem is still reported, through the single-CPU nature, after the MCU query
		// failed.
		assertEquals(List.of(problem("t.c", 2, PRINTF)),
				CheckerExample.check(write("t.c", "void f() {\nprintf(\"%f\", 1.0);\n}\n"), project, flags("", "")));
		logger.setFilter(null);
		// Exactly one exception was logged, and it is the very object thrown.
		assertEquals(List.of(error), thrown);
	}

}
