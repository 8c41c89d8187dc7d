/*
 * Runs one source checker on one C or C++ file outside the IDE and returns or prints its problems.
 * The nature-set overload wraps the natures in a proxy project and hands it to the project
 * overload. That overload stores the option map under the project, parses the file into an AST,
 * creates the checker class named in plugin.xml and runs it with the same project as context.
 * setOptions keys the map by that exact project object, so storing must come before the run and
 * the same object must be passed on. main takes a file path and an optional flag string.
 */
package com.st.stm32cube.ide.mcu.ide.oss.source.checker;

import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPathFactory;

import org.eclipse.cdt.codan.core.cxx.model.AbstractIndexAstChecker;
import org.eclipse.cdt.core.CCProjectNature;
import org.eclipse.cdt.core.CProjectNature;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.gnu.c.GCCLanguage;
import org.eclipse.cdt.core.dom.ast.gnu.cpp.GPPLanguage;
import org.eclipse.cdt.core.model.AbstractLanguage;
import org.eclipse.cdt.core.parser.DefaultLogService;
import org.eclipse.cdt.core.parser.FileContent;
import org.eclipse.cdt.core.parser.IncludeFileContentProvider;
import org.eclipse.cdt.core.parser.ScannerInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.xml.sax.InputSource;

public final class CheckerExample {

	public static List<String> check(final Path file, final Set<String> natures, final Map<String, Object> options)
			throws Exception {
		// Only hasNature gets a real answer, from the given set; every other method returns the
		// proxy itself, so a call asking for the project yields this same object.
		return check(file, (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(),
				new Class<?>[] { IProject.class },
				(proxy, method, args) -> method.getName().equals("hasNature") ? natures.contains(args[0]) : proxy),
				options);
	}

	public static List<String> check(final Path file, final IProject project, final Map<String, Object> options)
			throws Exception {
		// The store is identity-keyed, so the checker finds these options only through this very
		// project instance.
		ManagedBuildManager.setOptions(project, options);
		final String name = file.getFileName().toString();
		// Only a ".c" suffix selects the GCC C parser; "t.cpp", a header or any other name is
		// parsed as C++.
		final AbstractLanguage language = name.endsWith(".c") ? GCCLanguage.getDefault() : GPPLanguage.getDefault();
		// Empty scanner info and an empty include provider mean no headers are read and no macros
		// are defined, so the AST holds only the file's own text.
		final IASTTranslationUnit ast = language.getASTTranslationUnit(
				FileContent.create(file.toString(), Files.readString(file).toCharArray()), new ScannerInfo(),
				IncludeFileContentProvider.getEmptyFilesProvider(), null, 0, new DefaultLogService());
		// A string XPath result is the value of the first matching checker class attribute in the
		// classpath plugin.xml, and that class needs a public no-argument constructor.
		final AbstractIndexAstChecker checker = (AbstractIndexAstChecker) Class.forName(XPathFactory.newInstance()
				.newXPath().evaluate("//checker/@class", new InputSource(CheckerExample.class.getResourceAsStream(
						"/plugin.xml")))).getDeclaredConstructor().newInstance();
		final List<String> lines = checker.run(ast, () -> project);
		// Each checker line "3: message" becomes "t.c:3: message".
		lines.replaceAll(problem -> name + ":" + problem);
		return lines;
	}

	public static void main(final String[] args) throws Exception {
		final Path file = Path.of(args[0]);
		// Without a second argument the linker flags are empty.
		final String flags = args.length > 1 ? args[1] : "";
		final Set<String> natures =
				new HashSet<>(Set.of("com.st.stm32cube.ide.mcu.MCUProjectNature", CProjectNature.C_NATURE_ID));
		// The C++ nature is added for every name that does not end in ".c", matching the parser
		// choice in check.
		if (!file.toString().endsWith(".c")) {
			natures.add(CCProjectNature.CC_NATURE_ID);
		}
		final IToolChainInfo info = ToolChainHelper.getToolChainInfo(null);
		// The same flag string goes to both the C and the C++ linker option.
		final Map<String, Object> options =
				Map.of(info.getToolCLinkerOtherflagsId(), flags, info.getToolCppLinkerOtherflagsId(), flags);
		for (final String line : check(file, natures, options)) {
			System.out.println(line);
		}
	}

}
