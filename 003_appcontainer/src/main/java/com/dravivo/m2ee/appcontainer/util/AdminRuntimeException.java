/*
 * Unchecked exception that carries a process exit code alongside an optional message, with the
 * code fixed at construction.
 */
package com.dravivo.m2ee.appcontainer.util;

import com.dravivo.m2ee.api.IAppContainer;

public class AdminRuntimeException extends java.lang.RuntimeException {
	
	private static final long serialVersionUID = 1337L;
	public final int exitCode;
	
	public AdminRuntimeException(String message, int exitCode) {
		super(message);
		this.exitCode = exitCode;
	}
	
	public AdminRuntimeException(int exitCode) {
		super();
		this.exitCode = exitCode;
	}
	
	public AdminRuntimeException(String message) {
		super(message);
		// When no code is given, the container's unknown-error exit code is used.
		this.exitCode = IAppContainer.EXIT_CODE_UNKNOWN_ERROR;
	}	
}
