package com.dravivo.m2ee.appcontainer.util;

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
		// Without an explicit exit code the process exit code defaults to 1.
		this.exitCode = 1;
	}	
}
