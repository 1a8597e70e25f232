/*
 * Admin action "close_stdio" that closes the process's standard input, output and error streams
 * and returns an empty result.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Close standard input/output/error streams.
 */
public class CloseStdIOAction extends AdminAction {

	public CloseStdIOAction() {
		setName("close_stdio");
	}

	@Override
	public JSONObject execute(JSONObject params) throws AdminException, JSONException {
		// An IOException from closing standard input is swallowed, so the output streams are still
		// closed.
		try {
			System.in.close();
		} catch (IOException e) {
		}

		System.out.close();
		System.err.close();
		return new JSONObject();
	}

}
