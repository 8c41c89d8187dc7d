// Stand-in for Codan's AST checker: runs on one parsed file, each problem as "LINE: MESSAGE".
package org.eclipse.cdt.codan.core.cxx.model;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.cdt.codan.core.model.ICheckerInvocationContext;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.xml.sax.InputSource;

public abstract class AbstractIndexAstChecker {

	private final List<String> problems = new ArrayList<>();
	private ICheckerInvocationContext context;

	public abstract void processAst(IASTTranslationUnit ast);

	public ICheckerInvocationContext getContext() {
		return this.context;
	}

	public List<String> run(final IASTTranslationUnit ast, final ICheckerInvocationContext context) {
		this.context = context;
		processAst(ast);
		return this.problems;
	}

	public void reportProblem(final String id, final IASTNode node, final Object... args) {
		try {
			final String pattern = XPathFactory.newInstance().newXPath().evaluate(
					"//problem[@id='" + id + "']/@messagePattern",
					new InputSource(AbstractIndexAstChecker.class.getResourceAsStream("/plugin.xml")));
			// Problems are collected here as "LINE: MESSAGE" strings, whereas Codan hands them to
			// its problem reporter.
			this.problems.add(node.getFileLocation().getStartingLineNumber() + ": "
					+ MessageFormat.format(pattern, args));
		} catch (final XPathExpressionException e) {
			throw new IllegalStateException(e);
		}
	}

}
