/*
 * Applies the parameters of an "add_mime_type" admin call to the container. Each key of the JSON
 * object is read as a file extension and its string value as the MIME type to register for it, and
 * the reply is an empty JSON object.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.appcontainer.AppContainer;
import com.dravivo.thirdparty.org.json.JSONException;
import com.dravivo.thirdparty.org.json.JSONObject;

import java.util.Iterator;

public class AddMimeTypeAction extends AdminAction {

    private final AppContainer m2ee;

    public AddMimeTypeAction(final AppContainer m2ee) {
        setName("add_mime_type");
        this.m2ee = m2ee;
    }

    @Override
    public JSONObject execute(final JSONObject params) throws AdminException, JSONException {
        // Every key is handled on its own through AppContainer.addMimeType, so one call can
        // register several types; an empty params object registers nothing and still returns an
        // empty reply.
        final Iterator<String> i = params.keys();
        while (i.hasNext()) {
            final String extension = i.next();
            final String mimeType = params.getString(extension);
            m2ee.addMimeType(extension, mimeType);
        }
        return new JSONObject();
    }

}
