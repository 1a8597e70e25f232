/*
 * Checked exception for failed admin work that carries a numeric result code, an optional JSON
 * feedback object and the name of the action involved, each read through a getter. Every
 * constructor given a cause trims this exception's stack trace to its top frame, so the cause
 * chain keeps the full detail while this exception stays short.
 */
package com.dravivo.m2ee.api;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class AdminException extends Exception {

	private static final long serialVersionUID = -7723684348701250971L;

	private JSONObject feedback;
	/**
	 * Result code kept by every constructor that takes no int argument.
	 */
	private int resultcode = 1;
	private String actionName;

	/**
	 * Error keys as strings; nothing in this class reads them or ties them to the result code.
	 */
	public static final String ERR_NO_EXISTING_DB = "NO_EXISTING_DB";
	public static final String ERR_INVALID_DB_STRUCTURE = "INVALID_DB_STRUCTURE";
	public static final String ERR_MISSING_MF_CONSTANT = "MISSING_MF_CONSTANT";
	public static final String ERR_ADMIN_1 = "ADMIN_1";
	public static final String ERR_INVALID_STATE = "INVALID_STATE";
	public static final String ERR_MISSING_DTAP = "MISSING_DTAP";
	public static final String ERR_MISSING_BASEPATH = "MISSING_BASEPATH";
	public static final String ERR_MISSING_RUNTIMEPATH = "MISSING_RUNTIMEPATH";
	public static final String ERR_INVALID_KEY = "INVALID_KEY";
	public static final String ERR_NO_MOBILE_IN_LICENSE = "NO_MOBILE_IN_LICENSE";
	public static final String ERR_SECURITY_DISABLED = "SECURITY_DISABLED";
	public static final String ERR_STARTUP_ACTION_FAILED = "STARTUP_ACTION_FAILED";
	public static final String ERR_FAILED = "FAILED";
	public static final String ERR_NEW_PASSWORD_REFUSED = "NEW_PASSWORD_REFUSED";
	public static final String ERR_NO_PING = "NO_PING";
	public static final String ERR_INVALID_TYPE = "INVALID_TYPE";
	public static final String ERR_NAME_EXISTS = "NAME_EXISTS";
	public static final String ERR_ALREADY_LOGGING = "ALREADY_LOGGING";
	public static final String ERR_UNKNOWN = "UNKNOWN";

	public AdminException() {
		super();
	}

	public AdminException(String message) {
		super(message);
	}

	public AdminException(String message, String actionName) {
		super(message);
		this.actionName = actionName;
	}

	public AdminException(String message, int resultcode) {
		super(message);
		this.resultcode = resultcode;
	}

	/**
	 * Constructors taking a cause call removeStackTrace last, after super has filled in the trace;
	 * those without a cause keep the full trace.
	 */
	public AdminException(String message, Throwable cause) {
		super(message, cause);
		removeStackTrace();
	}

	public AdminException(String message, int resultcode, Throwable cause) {
		super(message, cause);
		this.resultcode = resultcode;
		removeStackTrace();
	}

	public AdminException(String message, int resultcode, JSONObject feedback) {
		super(message);
		this.feedback = feedback;
		this.resultcode = resultcode;
	}

	public AdminException(String message, Throwable cause, int resultcode,
			JSONObject feedback) {
		super(message, cause);
		this.feedback = feedback;
		this.resultcode = resultcode;
		removeStackTrace();
	}


	public AdminException(String message, String actionName, int resultcode, Throwable cause) {
		super(message, cause);
		this.actionName = actionName;
		this.resultcode = resultcode;
		removeStackTrace();
	}
	
	public AdminException(String message, String actionName, Throwable cause,
			int resultcode, JSONObject feedback) {
		super(message, cause);
		this.feedback = feedback;
		this.actionName = actionName;
		this.resultcode = resultcode;
		removeStackTrace();
	}

	/**
	 * Keeps only element 0, the method that created the exception, and leaves a trace of zero or
	 * one element as it is. getStackTrace returns a copy, so the shortened array must be written
	 * back with setStackTrace.
	 */
	private void removeStackTrace() {
		StackTraceElement[] stacktrace = this.getStackTrace();
		if (stacktrace.length > 1) {
			setStackTrace(new StackTraceElement[] { stacktrace[0] });
		}
	}

	/**
	 * Null unless a constructor taking a JSONObject was used; actionName is likewise null unless
	 * passed in.
	 */
	public JSONObject getFeedback() {
		return feedback;
	}

	public int getResultCode() {
		return resultcode;
	}
	
	public String getActionName() {
		return actionName;
	}

}
