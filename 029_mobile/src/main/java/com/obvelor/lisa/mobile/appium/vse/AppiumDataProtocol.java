/*
 * Derives session IDs from recorded Appium WebDriver traffic so the virtual service can tell new
 * sessions from existing ones. updateRequest copies the UUID-shaped ID in a request's operation
 * into "lisa.vse.session.key". updateResponse copies the ID in a response's Location header into
 * "lisa.vse.current.session" on the response and on its request. Inside the VSE server, the
 * TestExec overload first patches the service image once: it adds a synthetic stateless GET
 * transaction cloned from the recorded session-creation POST, and points that POST's Location at
 * this host and port.
 */
package com.obvelor.lisa.mobile.appium.vse;

import com.obvelor.lisa.VSE;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.vse.stateful.ConversationalStep;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.util.StrUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppiumDataProtocol extends DataProtocol {

   @NonNls
   public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

   private static final Logger logger = LoggerFactory.getLogger(AppiumDataProtocol.class);

   /**
    * Marker prepended to the service image notes; when it is present, updateImage leaves the image
    * unchanged.
    */
   public static final String MODIFIED_BY_APPIUM_DATA_PROTOCOL = "modified by AppiumDataProtocol";

   @Override
   public void updateRequest(TestExec testExec, Request request) {
      logger.info("update request with testExec");
      // Only inside the VSE server is the image patched; the per-request metadata update below
      // runs in every case.
      if (VSE.isInVSEServer(testExec)) {
         updateImage(testExec);
      }
      updateRequest(request);
   }

   /**
    * Adds a synthetic stateless transaction to the service image and points the Location of the recorded
    * session-creation response at this server.
    */
   private static synchronized void updateImage(TestExec testExec) {
      TestCase tc = testExec.getTestCase();

      // The responder is found by this fixed node name, so a test case without that node makes the
      // call throw.
      ConversationalStep responder = (ConversationalStep) tc.getNode("VS Image Response Selection");
      if (responder == null) {
         throw new IllegalStateException("Cannot locate responder step!");
      }

      ServiceImage si = responder.getServiceImage();

      // The method is static synchronized, so it holds one class-wide lock and two requests cannot
      // patch an image at the same time.
      String notes = si.getNotes();
      if (notes != null && notes.contains(AppiumDataProtocol.MODIFIED_BY_APPIUM_DATA_PROTOCOL)) {
         logger.info("Service image has already been updated");
         return;
      }

      logger.info("Updating service image");

      TransactionNode sourceTransaction = null;
      boolean found = false;
      // The scan stops at the first synthetic transaction; sourceTransaction ends as the last
      // "POST /wd/hub/session" seen before that point, or null.
      for (TransactionNode t : si.getStatelessTransactions()) {
         if (t instanceof AppiumDataProtocolSyntheticTransaction) {
            found = true;
            break;
         }
         if (t.getRequest().getOperation().equals("POST /wd/hub/session")) {
            sourceTransaction = t;
         }
      }

      // With no source, or with a synthetic copy already present, the notes stay unmarked and the
      // next call scans again.
      if (!found && sourceTransaction != null) {
         logger.info("Modifying service image");
         AppiumDataProtocolSyntheticTransaction t = AppiumDataProtocolSyntheticTransaction.copy(sourceTransaction);
         // copy returns null when the recorded Location holds no usable session ID; the notes
         // again stay unmarked.
         if (t == null) {
            return;
         }
         si.addStatelessTransaction(t);
         logger.info("Added stateless transaction " + t);

         sourceTransaction.getSpecifics().clear();
         String location = sourceTransaction.getResponses().get(0).getMetaData().get("Location");
         location = location.substring(7);
         int startPort = location.indexOf(':');
         int endPort = location.indexOf("/wd");
         String base = location.substring(endPort);
         String currentPort = location.substring(startPort + 1, endPort);
         // The recorded port is only the fallback; a set "lisa.vse.port.number" wins, so the
         // client is redirected to this server.
         String ourPort = testExec.getStateString("lisa.vse.port.number", currentPort);
         String ourLocation = "http://" + OSUtils.getHostName() + ":" + ourPort + base;
         sourceTransaction.getResponses().get(0).getMetaData().setParameterValue("Location", ourLocation);
         logger.info("Set location to " + ourLocation);
         // If the notes were null, concatenation yields the marker plus "null"; either way the
         // contains check above now matches.
         si.setNotes(MODIFIED_BY_APPIUM_DATA_PROTOCOL + " " + si.getNotes());
         logger.info("Set notes to " + si.getNotes());
      }
   }

   /**
    * Updates the request information that will be used by the VS to determine if this is a new or existing session.
    */
   @Override
   public void updateRequest(Request request) {

      logger.info("Update request");

      String operation = request.getOperation();
      if (StrUtil.isEmpty(operation)) {
         return;
      }

      int dashIndex = operation.indexOf('-');
      // Operations without a dash, such as the session-creating "POST /wd/hub/session", get no
      // session key.
      if (dashIndex < 0) {
         return;
      }

      // A UUID has its first dash 8 characters in and is 36 characters long, hence dashIndex-8 to
      // dashIndex+28; shorter text makes substring throw.
      String session = operation.substring(dashIndex - 8, dashIndex + 28);

      if (logger.isDebugEnabled()) {
         logger.debug("Extracted session ID " + session + " from operation " + operation);
      }

      request.getMetaData().put("lisa.vse.session.key", session);
   }

   /**
    * Updates the response information that will be used by the VS to determine if this is a new or existing session.
    */
   @Override
   public void updateResponse(TransientResponse response) {

      logger.debug("Update response");

      String location = response.getMetaData().get("Location");
      if (StrUtil.isEmpty(location)) {
         return;
      }
      // Only absolute http Locations are parsed; https or relative ones leave the metadata
      // unchanged.
      if (!location.startsWith("http://")) {
         return;
      }

      // Searching from "/wd" skips dashes in the host name; without "/wd", indexOf gives -1 and
      // the search starts at the beginning.
      int dashIndex = location.indexOf('-', location.indexOf("/wd"));
      if (dashIndex < 0) {
         return;
      }

      String session = location.substring(dashIndex - 8, dashIndex + 28);

      if (logger.isDebugEnabled()) {
         logger.debug("Extracted session ID " + session + " from location " + location);
      }

      // The same key is set on the transaction's request below, so both sides of the exchange
      // carry the session.
      response.getMetaData().put("lisa.vse.current.session", session);

      Transaction transaction = response.getTransaction();
      if (transaction == null) {
         return;
      }

      Request request = transaction.getRequest();
      if (request != null) {
         request.getMetaData().put("lisa.vse.current.session", session);
      }
   }

   /**
    * Its type marks the transaction that updateImage added, which lets the scan detect an image
    * that is already patched.
    */
   private static class AppiumDataProtocolSyntheticTransaction extends TransactionNode {
      public static AppiumDataProtocolSyntheticTransaction copy(TransactionNode sourceTransaction) {
         AppiumDataProtocolSyntheticTransaction tn = new AppiumDataProtocolSyntheticTransaction();

         tn.copyFrom(sourceTransaction);
         // These settings come after copyFrom, so they override whatever the source transaction
         // carried.
         tn.setNavigationTolerance(NavigationTolerance.LOOSE);
         tn.setAllowDupSpecifics(false);
         tn.setDeclineBeingCurrent(false);

         String location = tn.getResponses().get(0).getMetaData().get("Location");

         if (StrUtil.isEmpty(location)) {
            return null;
         }
         if (!location.startsWith("http://")) {
            return null;
         }
         int dashIndex = location.indexOf('-', location.indexOf("/wd"));
         if (dashIndex < 0) {
            return null;
         }
         String session = location.substring(dashIndex - 8, dashIndex + 28);

         // Turns the copied POST into "GET /wd/hub/session/<id>", so a query for the created
         // session is answered from the image.
         tn.getRequest().setOperation("GET /wd/hub/session/" + session);

         tn.getSpecifics().clear();

         Response r = tn.getResponses().get(0);
         // Replaces the first response with a fixed JSON capabilities document that carries status
         // 0 and the extracted session ID, sent as HTTP 200 JSON.
         r.setBody("{\n" + "  \"status\": 0,\n" + "  \"value\": {\n" + "    \"version\": \"6.0\",\n"
                  + "    \"webStorageEnabled\": false,\n" + "    \"locationContextEnabled\": false,\n"
                  + "    \"browserName\": \"iOS\",\n" + "    \"platform\": \"MAC\",\n" + "    \"javascriptEnabled\": true,\n"
                  + "    \"databaseEnabled\": false,\n" + "    \"takesScreenshot\": true\n" + "  },\n" + "  \"sessionId\": \"" + session + "\"\n"
                  + "}");
         r.getMetaData().setParameterValue("HTTP-Response-Code", "200");
         r.getMetaData().setParameterValue("Content-Type", "application/json; charset=utf-8");

         return tn;
      }
   }
}
