/*
 * Answers a request for runtime information by running three admin actions and sending each result
 * as its own SET packet to the address carried in the request. Echo, health and statistics are
 * sent in that order, each with a 5000 ms timeout passed to the handler's sendIQ. Only after all
 * three does the sender get a RESULT reply. An AdminException from any step skips the remaining
 * steps and the RESULT reply, and is answered with an error packet of type UNKNOWN instead.
 */
package com.dravivo.m2ee.appcontainer.xmpp.listener;

import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.appcontainer.AppContainer;
import com.dravivo.m2ee.appcontainer.server.handler.XMPPAdminHandler;
import com.dravivo.m2ee.appcontainer.xmpp.packet.RuntimeErrorsPacket;
import com.dravivo.m2ee.appcontainer.xmpp.packet.RuntimeHealthPacket;
import com.dravivo.m2ee.appcontainer.xmpp.packet.RuntimeStatisticsPacket;
import com.dravivo.m2ee.appcontainer.xmpp.packet.SendRuntimeStatisticsIQ;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONObject;

public class SendRuntimeInfoPacketListener implements PacketListener {
   private final XMPPAdminHandler xmppAdminHandler;
   private final AppContainer appContainer;
   private final ILogNode logger;

   public SendRuntimeInfoPacketListener(XMPPAdminHandler xmppAdminHandler, AppContainer appContainer, ILogNode logger) {
      this.xmppAdminHandler = xmppAdminHandler;
      this.appContainer = appContainer;
      this.logger = logger;
   }

   public void processPacket(Packet packet) {
      SendRuntimeStatisticsIQ iq = (SendRuntimeStatisticsIQ)packet;
      // The reports go to this address, which can differ from the sender of the request; the
      // sender gets the reply below.
      String to = iq.sendTo;

      try {
         this.sendRuntimeEcho(to);
         this.sendRuntimeCheckHealth(to);
         this.sendRuntimeStatistics(to);
         SendRuntimeStatisticsIQ reply = new SendRuntimeStatisticsIQ();
         // Reusing the incoming packet ID and swapping sender and recipient tie this reply to the
         // request.
         reply.setPacketID(packet.getPacketID());
         reply.setTo(packet.getFrom());
         reply.setFrom(packet.getTo());
         reply.setType(IQ.Type.RESULT);
         this.xmppAdminHandler.getConnection().sendPacket(reply);
      } catch (AdminException e) {
         this.logger.error("Couldn't send my info to '" + to + "'", e);
         // Only AdminException is caught here; other exceptions from the actions or sends leave
         // this method.
         this.xmppAdminHandler.sendErrorPacket(iq, e, "UNKNOWN", new JSONObject());
      }

   }

   private void sendRuntimeCheckHealth(String to) throws AdminException {
      this.logger.trace("Going to send my health to " + to);
      AdminAction health = this.appContainer.getAdminAction("check_health");
      // The health report is optional: when no check_health action is registered, this step is
      // skipped without any message.
      if (health != null) {
         JSONObject feedback = health.clone().execute(new JSONObject());
         IQ healthCheck = new RuntimeHealthPacket(feedback);
         healthCheck.setType(IQ.Type.SET);
         healthCheck.setTo(to);
         this.xmppAdminHandler.sendIQ(healthCheck, 5000L);
      }

   }

   private void sendRuntimeEcho(String to) throws AdminException {
      this.logger.trace("Going to send my krak to " + to);
      // Unlike check_health, echo and runtime_statistics are used without a null check, so both
      // must be registered.
      AdminAction echo = this.appContainer.getAdminAction("echo");
      JSONObject params = new JSONObject().put("echo", "ping");
      JSONObject feedback = echo.clone().execute(params);
      // An echo result without an "errors" entry sends nothing; only collected errors are
      // reported, as a JSON array.
      if (feedback.has("errors")) {
         IQ errorPacket = new RuntimeErrorsPacket(feedback.getJSONArray("errors"));
         errorPacket.setType(IQ.Type.SET);
         errorPacket.setTo(to);
         this.xmppAdminHandler.sendIQ(errorPacket, 5000L);
      }

   }

   private void sendRuntimeStatistics(String to) throws AdminException {
      this.logger.trace("Going to send my stats to " + to);
      AdminAction stats = this.appContainer.getAdminAction("runtime_statistics");
      JSONObject feedback = stats.clone().execute(new JSONObject());
      // The statistics feedback is sent exactly as the action returned it.
      IQ statisticsPacket = new RuntimeStatisticsPacket(feedback);
      statisticsPacket.setType(IQ.Type.SET);
      statisticsPacket.setTo(to);
      this.xmppAdminHandler.sendIQ(statisticsPacket, 5000L);
   }
}
