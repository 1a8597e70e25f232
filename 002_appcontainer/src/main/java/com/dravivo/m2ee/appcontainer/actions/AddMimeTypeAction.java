/*
 * Admin action "add_mime_type" that registers file extension to MIME type mappings on the app
 * container. Each key of the params object is taken as an extension, and its string value is the
 * MIME type.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.appcontainer.AppContainer;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMimeTypeAction extends AdminAction {

	private final AppContainer m2ee;

	public AddMimeTypeAction(AppContainer m2ee) {
		this.setName("add_mime_type");
		this.m2ee = m2ee;
	}

	@Override
	public JSONObject execute(JSONObject params) throws AdminException, JSONException {
		@SuppressWarnings("unchecked")
		Iterator<String> iterator = params.keys();
		while (iterator.hasNext()) {
			String extension = iterator.next();
			// Pairs are added one at a time, so a failure on one key leaves the pairs added before
			// it in place.
			String mimeType = params.getString(extension);
			m2ee.addMimeType(extension, mimeType);
		}
		return new JSONObject();
	}

}
