// Stand-in for Codan's checker invocation context.
package org.eclipse.cdt.codan.core.model;

import org.eclipse.core.resources.IResource;

public interface ICheckerInvocationContext {

	IResource getResource();

}
