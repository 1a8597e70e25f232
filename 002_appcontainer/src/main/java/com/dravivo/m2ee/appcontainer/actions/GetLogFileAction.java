/*
 * Admin action "getlogfile" that sends a fixed log file over the container's current XMPP
 * connection to the recipient named in "loglocation". The transfer description is a JSON string
 * carrying type "log" and the caller's "fileid". After the send starts, a FileTransferMonitor on a
 * background thread follows the transfer.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.appcontainer.AppContainer;
import com.dravivo.m2ee.appcontainer.xmpp.FileTransferMonitor;

import java.io.File;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLogFileAction extends AdminAction {
	private final AppContainer appContainer;
	private final ILogNode logger;
	private final File logFile;

	public GetLogFileAction(AppContainer appContainer, ILogNode logger, File logFile) {
		this.setName("getlogfile");
		this.appContainer = appContainer;
		this.logger = logger;
		this.logFile = logFile;
	}

	@Override
	public JSONObject execute(JSONObject params) throws AdminException, JSONException {
		// Relies on a handler set earlier by connect_xmpp; a new transfer manager is built on its
		// connection for each call.
		FileTransferManager transferManager = new FileTransferManager(appContainer
				.getXMPPAdminHandler().getConnection());

		String loglocation = params.getString("loglocation");
		Long fileId = params.getLong("fileid");

		logger.trace("Sending log file with file id '" + fileId + "' to '" + loglocation + "'");

		OutgoingFileTransfer transfer = transferManager.createOutgoingFileTransfer(loglocation);
		try {
			transfer.sendFile(logFile,
					new JSONObject().put("type", "log").put("fileid", fileId).toString());
			// The monitor runs on its own thread, so execute returns before the transfer
			// completes.
			new Thread(new FileTransferMonitor(logger, transfer, logFile, true, null)).start();
		} catch (XMPPException e) {
			throw new AdminException("Failed to send logfile.", e);
		}

		return new JSONObject();
	}
}
