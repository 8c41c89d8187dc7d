// Stand-in for CDT managed build's BuildException.
package org.eclipse.cdt.managedbuilder.core;

public class BuildException extends Exception {

}
