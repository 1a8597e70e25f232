package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.appcontainer.AppContainer;

import org.json.JSONException;
import org.json.JSONObject;

public class DisconnectXMPP extends AdminAction {
	private final AppContainer appContainer;

	public DisconnectXMPP(AppContainer appContainer) {
		this.appContainer = appContainer;
		this.setName("disconnect_xmpp");
	}

	@Override
	public JSONObject execute(JSONObject params) throws AdminException, JSONException {
		// Without an earlier connect_xmpp there is no handler. The handler is kept after
		// disconnecting, so a later connect_xmpp can replace it.
		if (appContainer.getXMPPAdminHandler() == null) {
			throw new AdminException("Not connected to an XMPP server");
		}
		appContainer.getXMPPAdminHandler().getConnection().disconnect();
		return new JSONObject();
	}
}
