/*
 * Abstract base for named administrative commands that take a JSON object of parameters and return
 * a JSON object. A subclass sets its name and description through the protected setters and
 * implements execute. clone gives a field-by-field copy.
 */
package com.dravivo.m2ee.api;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public abstract class AdminAction implements Cloneable {

	/**
	 * Starts empty and the setters reject null, so getName and getDescription never return null.
	 */
	private String name = "";
	private String description = "";
	protected final static String RESULT = "result";

	public abstract JSONObject execute(JSONObject params)
			throws AdminException, JSONException;

	public final String getName() {
		return name;
	}

	public final String getDescription() {
		return description;
	}

	protected final void setName(String name) {
		if (name == null) {
			throw new IllegalArgumentException("Name should not be null");
		} else {
			this.name = name;
		}
	}

	protected final void setDescription(String description) {
		if (description == null) {
			throw new IllegalArgumentException("Description should not be null");
		} else {
			this.description = description;
		}
	}

	@Override
	public AdminAction clone() {
		try {
			return (AdminAction) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Error cloning AdminAction", e);
		}
	}
}
