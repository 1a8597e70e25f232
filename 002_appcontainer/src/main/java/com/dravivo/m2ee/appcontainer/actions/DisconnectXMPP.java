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
		// Expects connect_xmpp to have set a handler. The handler is kept after disconnecting, so
		// a later connect_xmpp can replace it.
		appContainer.getXMPPAdminHandler().getConnection().disconnect();
		return new JSONObject();
	}
}
