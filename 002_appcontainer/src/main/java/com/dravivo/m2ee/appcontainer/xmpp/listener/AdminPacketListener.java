/*
 * Handles incoming admin action requests. It looks up the named action in the app container, runs
 * a fresh clone of it with the request's JSON parameters, and replies over the admin handler's
 * connection. Success produces a RESULT packet carrying the action's feedback. Each failure path
 * instead passes the request, the throwable and an error type string to the handler's
 * sendErrorPacket and returns. Result codes from AdminException are turned into those type strings
 * per action name, with UNKNOWN as the fallback.
 */
package com.dravivo.m2ee.appcontainer.xmpp.listener;

import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.m2ee.appcontainer.AppContainer;
import com.dravivo.m2ee.appcontainer.actions.CreateLogSubscriberAction;
import com.dravivo.m2ee.appcontainer.actions.StartLoggingAction;
import com.dravivo.m2ee.appcontainer.actions.monitoring.EchoAction;
import com.dravivo.m2ee.appcontainer.server.Util;
import com.dravivo.m2ee.appcontainer.server.handler.XMPPAdminHandler;
import com.dravivo.m2ee.appcontainer.xmpp.packet.AdminActionIQ;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONObject;

public class AdminPacketListener implements PacketListener {
   private final XMPPAdminHandler xmppAdminHandler;
   private final AppContainer appContainer;
   private final ILogNode logger;

   public AdminPacketListener(XMPPAdminHandler xmppAdminHandler, AppContainer appContainer, ILogNode logger) {
      this.xmppAdminHandler = xmppAdminHandler;
      this.appContainer = appContainer;
      this.logger = logger;
   }

   public void processPacket(Packet packet) {
      // The cast holds only when this listener receives AdminActionIQ packets; any other packet
      // type throws ClassCastException here.
      AdminActionIQ iq = (AdminActionIQ)packet;
      String actionName = iq.getActionName();
      AdminAction action = this.appContainer.getAdminAction(actionName);
      if (action == null) {
         this.logger.error("Admin action '" + actionName + "' could not be found.");
         // An unknown name is answered rather than dropped, with type UNKNOWN and empty feedback.
         this.xmppAdminHandler.sendErrorPacket(iq, new RuntimeException("Admin action '" + actionName + "' could not be found."), "UNKNOWN", new JSONObject());
      } else {
         JSONObject params = iq.getParams();
         JSONObject feedback = null;
         if (this.logger.isTraceEnabled()) {
            this.logger.trace("Executing admin action '" + actionName + "'");
         }

         try {
            // Each request runs on its own clone, so the registered action instance is never the
            // one that executes.
            feedback = action.clone().execute(params);
         } catch (AdminException e) {
            // Find the innermost cause to detect JVM errors
            Throwable rootEx = e.getCause();
            if (rootEx != null) {
               // Example: an AdminException caused by a RuntimeException, itself caused by an
               // OutOfMemoryError, leaves rootEx as that OutOfMemoryError, which is then logged as
               // critical. With no cause at all, rootEx stays null and the check below is false.
               while(rootEx.getCause() != null) {
                  rootEx = rootEx.getCause();
               }
            }

            if (rootEx instanceof Error) {
               this.logger.critical(rootEx.getMessage());
            }

            // Only result code 1 is logged here; other codes go back to the requester without a
            // log entry.
            if (e.getResultCode() == 1) {
               this.logger.error(e);
            }

            String errorType = this.getErrorType(actionName, e.getResultCode());
            // The exception's own feedback travels with the error, unlike the other failure paths,
            // which send an empty object.
            this.xmppAdminHandler.sendErrorPacket(iq, e, errorType, e.getFeedback());
            return;
         } catch (Exception e) {
            // Any other exception gets a generic message, passed through
            // Util.processAccessControlException before it is logged.
            String msg = Util.processAccessControlException("An unhandled exception occurred!", e);
            this.logger.error(msg, e);
            this.xmppAdminHandler.sendErrorPacket(iq, e, "UNKNOWN", new JSONObject());
            return;
         } catch (Error e) {
            String msg = "JVM Error!";
            msg = Util.processAccessControlException(msg, e);
            if (e instanceof UnsupportedClassVersionError) {
               msg = msg + " Probably the Java actions are compiled with another version of the Java Virtual Machine than the current one. Maybe you have compiled the actions with Java 8, but you are currently running Dravivo with Java 7. Please run Dravivo using Java 8 or recompile the actions using Java 7 or by setting the Java source and target version to 7.";
            }

            this.logger.critical(msg);
            this.xmppAdminHandler.sendErrorPacket(iq, e, "UNKNOWN", new JSONObject());
            return;
         }

         // The feedback is nested under a "feedback" key. org.json drops a key put with a null
         // value, so a null result gives an empty object.
         AdminActionIQ reply = new AdminActionIQ(new JSONObject().put("feedback", feedback));
         // Copying the packet ID and swapping sender and recipient make this the response to the
         // incoming request.
         reply.setPacketID(iq.getPacketID());
         reply.setTo(iq.getFrom());
         reply.setFrom(iq.getTo());
         reply.setType(IQ.Type.RESULT);
         if (this.logger.isTraceEnabled()) {
            this.logger.trace("Sending iq: " + reply.toXML());
         }

         this.xmppAdminHandler.getConnection().sendPacket(reply);
      }
   }

   /**
    * Maps an action name and result code to an error type string. Codes mean different things per
    * action, so the name is checked first, and an unmatched name or code gives UNKNOWN. Example:
    * "echo" with EchoAction.ERR_NO_PING gives "NO_PING", while under "start" only the IMxRuntime
    * start codes are compared.
    */
   private String getErrorType(String actionName, int resultCode) {
      if ("start".equals(actionName)) {
         if (resultCode == IMxRuntime.ERR_NO_EXISTING_DB) {
            return "NO_EXISTING_DB";
         }

         if (resultCode == IMxRuntime.ERR_INVALID_DB_STRUCTURE) {
            return "INVALID_DB_STRUCTURE";
         }

         if (resultCode == IMxRuntime.ERR_MISSING_MF_CONSTANT) {
            return "MISSING_MF_CONSTANT";
         }

         if (resultCode == IMxRuntime.ERR_ADMIN_1) {
            return "ADMIN_1";
         }

         if (resultCode == IMxRuntime.ERR_INVALID_STATE) {
            return "INVALID_STATE";
         }

         if (resultCode == IMxRuntime.ERR_MISSING_DTAP) {
            return "MISSING_DTAP";
         }

         if (resultCode == IMxRuntime.ERR_MISSING_BASEPATH) {
            return "MISSING_BASEPATH";
         }

         if (resultCode == IMxRuntime.ERR_MISSING_RUNTIMEPATH) {
            return "MISSING_RUNTIMEPATH";
         }

         if (resultCode == IMxRuntime.ERR_INVALID_LICENSE) {
            // The license code is reported under the name INVALID_KEY.
            return "INVALID_KEY";
         }

         if (resultCode == IMxRuntime.ERR_SECURITY_DISABLED) {
            return "SECURITY_DISABLED";
         }

         if (resultCode == IMxRuntime.ERR_STARTUP_ACTION_FAILED) {
            return "STARTUP_ACTION_FAILED";
         }

         if (resultCode == IMxRuntime.ERR_NO_MOBILE_IN_LICENSE) {
            return "NO_MOBILE_IN_LICENSE";
         }
      } else if (!"create_admin_user".equals(actionName) && !"update_admin_user".equals(actionName)) {
         if ("echo".equals(actionName)) {
            if (resultCode == EchoAction.ERR_NO_PING) {
               return "NO_PING";
            }
         } else if ("create_log_subscriber".equals(actionName)) {
            if (resultCode == CreateLogSubscriberAction.ERR_INVALID_TYPE) {
               return "INVALID_TYPE";
            }

            if (resultCode == CreateLogSubscriberAction.ERR_NAME_EXISTS) {
               return "NAME_EXISTS";
            }
         } else if ("start_logging".equals(actionName) && resultCode == StartLoggingAction.ERR_ALREADY_LOGGING) {
            return "ALREADY_LOGGING";
         }
      } else {
         // The admin-user actions use the plain numeric codes 2, 3 and 4 rather than named
         // constants.
         if (resultCode == 2) {
            return "INVALID_STATE";
         }

         if (resultCode == 3) {
            return "FAILED";
         }

         if (resultCode == 4) {
            return "NEW_PASSWORD_REFUSED";
         }
      }

      return "UNKNOWN";
   }
}
