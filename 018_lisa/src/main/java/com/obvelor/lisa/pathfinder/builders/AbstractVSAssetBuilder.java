/*
 * Builds virtual-service assets from the frames held in the inherited session field, which is cast
 * to VSAssetBuildSession throughout. Frames are first turned into Transactions through the
 * toTransaction hook. If the subclass hook createRecordingSession(TransactionFrame) returns a
 * session, the transactions are replayed into it, and a service image and a model are derived from
 * it. Raw-traffic XML is written from the same transaction list. Three constructor flags decide
 * which of these assets buildAssets adds to the PfiFile; getCreatedAssetDescriptions reports them
 * in the same order.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.pathfinder.TransportProtocolToCategoryCompatibility;
import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.xml.RawTrafficContext;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractVSAssetBuilder<T extends VSAssetBuildSession> extends AbstractBuilder<T>
{
@NonNls
public static final String copyrightNotice =
           "Copyright 2014 Example Corp.  All rights reserved";
	
    
  /**
   * Localized labels for the three asset kinds, looked up once at class load and returned by
   * getCreatedAssetDescriptions.
   */
  private static final String VS_MODEL_ASSET = ModulePathfinder.resources.get("pathfinder.server.console.AbstractVSAssetBuilder.vs.model");
  private static final String VS_IMAGE_ASSET = ModulePathfinder.resources.get("pathfinder.server.console.AbstractVSAssetBuilder.vs.image");
  private static final String RAW_TRAFFIC_ASSET = ModulePathfinder.resources.get("pathfinder.server.console.AbstractVSAssetBuilder.raw.traffic");

  /**
   * Frame property key set to true on the first frame of each run of frames that share a root
   * session id.
   */
  protected static final String FIRST_IN_CONVERSATION = "first.in.conversation";
  
  /**
   * Fixed by the constructor; decide which assets buildAssets writes and which descriptions are
   * reported.
   */
  private boolean vsModel = false;
  private boolean vsImage = false;
  private boolean rawTraffic = false;

  protected AbstractVSAssetBuilder(boolean buildVSModel, boolean buildVSImage, boolean buildRawTraffic) {
    vsModel = buildVSModel;
    vsImage = buildVSImage;
    rawTraffic = buildRawTraffic;
  }

  /**
   * A frame matches only when its generalized category equals the generalized selected category,
   * and, with consolidate-by-name on, when its path also equals the selected name exactly; a null
   * frame never matches.
   */
  protected boolean isRelevant(TransactionFrame frame) {
    if (frame == null)
      return false;

    // eliminate anything that doesn't match the general category
    int fg = TransactionFrameUtils.getGeneralizedCategory(frame);
    int sg = TransactionFrameUtils.generalizeCategory(((VSAssetBuildSession) session).getSelectedCategory());
    boolean byName = ((VSAssetBuildSession) session).isConsolidateByName();
    if (byName) {
      String path = TransactionFrameUtils.getPath(frame);
      if (!path.equals(((VSAssetBuildSession) session).getSelectedName()))
        return false;
    }
    return fg == sg;
  }

  public final void buildAssets(PfiFile pfiFile) throws IOException, LisaException {
    RecordingSession rSession = createRecordingSession(((VSAssetBuildSession) session).getSelectedFrame());
    // Conversion runs before the null check, so raw traffic can still be emitted when no recording
    // session is available.
    List<Transaction> txs = convertFramesToTransactions();
    if (rSession != null) {
      processTransactions(rSession, txs);
      // Must follow processTransactions, which clears the file name. Without an image asset the
      // name still points into the project's image directory, e.g. session name "orders" gives
      // ".../orders.vsi" under that directory.
      if (vsImage)
        rSession.setServiceImageFileName("{{LISA_RELATIVE_PROJ_ROOT}}/" + pfiFile.addVSImage(rSession.getServiceImage()));
      else
        rSession.setServiceImageFileName("{{LISA_RELATIVE_PROJ_ROOT}}/" + ProjectManager.getInstance().getVSImageDir() + "/" + ((VSAssetBuildSession) session).getName() + ".vsi");
      if (vsModel)
        pfiFile.addVSModel(rSession.createVirtualServiceModel(((VSAssetBuildSession) session).getName()));
    }

    // The raw-traffic file is named after the build session plus ".xml" and reuses the
    // transactions already converted above.
    if (rawTraffic) {
      String rawTrafficFileName = ((VSAssetBuildSession) session).getName() + ".xml";
      pfiFile.addDataFile(rawTrafficFileName, emitRawTraffic(txs));
    }
  }

  /**
   * Default yields no session, so buildAssets then skips the image and model steps; subclasses
   * that want them must override this.
   */
  protected RecordingSession createRecordingSession(TransactionFrame frame) throws LisaException {
    return null;
  }

  /**
   * Builds the session from VRS text, turns desensitizing off on its transport protocol, and
   * returns null when validation against the selected frame fails.
   */
  protected RecordingSession createRecordingSession(String vrsFileContent) throws LisaException {
    RecordingSession rSession = new RecordingSession(vrsFileContent);
    setAdditionalRecordingSessionSettings(rSession);
    if (rSession != null && rSession.getTransportProtocol() != null) {
      rSession.getTransportProtocol().setDesensitize(false);
    }
    // A session that fails the check against the selected frame is not returned.
    if (!validateRecordingSessionWithSelectedFrame(rSession))
      return null;
    return rSession;
  }

  /**
   * Unlike the VRS variant, this path performs no validation against the selected frame.
   */
  protected RecordingSession createSimpleRecordingSession(TransportProtocol _transportProtocol) {
    RecordingSession rc = new RecordingSession();
    rc.setTransportProtocol(_transportProtocol);
    setAdditionalRecordingSessionSettings(rc);
    return rc;
  }

  /**
   * Shared by both factory methods: gives the session a fresh service image named after the build
   * session and a new test exec.
   */
  private void setAdditionalRecordingSessionSettings(RecordingSession rSession) {
    ServiceImage si = new ServiceImage();
    si.setName(((VSAssetBuildSession) session).getName());
    rSession.setServiceImage(si);
    rSession.setTestExec(ProjectUtils.createTestExec());
  }

  /**
   * Checks whether the transport protocol of the recording session is compatible with the
   * category of the selected frame. The compatibility check is made only when VRS file content
   * was supplied; otherwise the session is accepted.
   * 
   * Without a recording session, a transport protocol or a selected frame the result is false.
   * 
   * @param rSession
   * @return
   * @throws LisaException
   */
  private boolean validateRecordingSessionWithSelectedFrame(RecordingSession rSession) throws LisaException {
    // Compatibility is decided by the transport protocol's class name against the selected frame's
    // category. Without a selected frame, createRecordingSession(String) therefore always returns
    // null.
    if (rSession != null && rSession.getTransportProtocol() != null && ((VSAssetBuildSession) session).getSelectedFrame() != null) {
      if (!StringUtils.isEmpty(((VSAssetBuildSession) session).getVrsFileContent())) {
      boolean rc = TransportProtocolToCategoryCompatibility.isCompatible(rSession.getTransportProtocol().getClass().getName(), ((VSAssetBuildSession) session).getSelectedFrame().getCategory());
      return rc;
    }else
    	return true;
    }
    return false;
  }

  /**
   * Example with root ids A, A, B, null, B: frames 1, 3 and 5 are marked, because a null id resets
   * the previous id but is never marked itself. Marking happens before conversion, so a marked
   * frame whose toTransaction returns null leaves its run without a marked transaction.
   */
  private List<Transaction> convertFramesToTransactions() {

    List<TransactionFrame> fs = ((VSAssetBuildSession) session).getFrames();
    List<Transaction> txs = new ArrayList<Transaction>(fs.size());
    String prevSession = null;

    for (TransactionFrame f : fs) {

      // This local variable shadows the inherited session field for the rest of the loop body.
      String session = f.getRootSessionId();
      if (!stringEquals(session, prevSession)) {
        if (session != null)
          f.set(FIRST_IN_CONVERSATION, true);
        prevSession = session;
      }

      Transaction t = toTransaction(f);
      if (t != null)
        txs.add(t);
    }

    return txs;
  }

  /**
   * Each call re-runs the conversion over all frames, setting the first-in-conversation marks
   * again.
   */
  public List<Transaction> convertFramesForRRPair() {
    return convertFramesToTransactions();
  }

  private boolean stringEquals(String s1, String s2) {
    // Null-safe equality: two nulls count as equal, and a null never equals a non-null string.
    return (s1 == null) ? s2 == null : s1.equals(s2);
  }

  // To be implemented by each builder type that extends this class.
  // This is where you put the logic that converts a TransactionFrame into a Transaction
  // that can be consumed by a VSAsset.
  protected Transaction toTransaction(TransactionFrame frame) {
    // With this default every frame is dropped, giving an empty transaction list.
    return null;
  }

  /**
   * The steps run in this order: skip recording, name the image, clear the file name, store each
   * transaction, build sessions from DPHs, store recorded transactions, and complete.
   */
  private void processTransactions(RecordingSession rSession, List<Transaction> txs) {
    rSession.skipRecordStep();
    rSession.getServiceImage().setName(((VSAssetBuildSession) session).getName());

    // don't export the service image - we will tweak it a bit and export it differently
    rSession.setServiceImageFileName(null);

    for (Transaction tx : txs)
      rSession.storeImportedTransaction(tx);

    // FIXME: do we really want or need to parse DPHs?
    rSession.tryCreatingSessionsFromDPHs();

    // FIXME: determine if this is necessary
    rSession.storeRecordedTransactions();

    rSession.complete();
  }

  private byte[] emitRawTraffic(List<Transaction> txs) {
    // Starts with a 7 KB buffer that grows as needed. The writer is closed by try-with-resources
    // before toByteArray, which flushes its buffered characters into the stream.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(7 * 1024);
    try (PrintWriter pw = new PrintWriter(baos)) {
      RawTrafficContext.startXMLFile(pw);
      for (Transaction tx : txs)
        RawTrafficContext.writeXML(pw, tx);
      RawTrafficContext.finishXMLFile(pw);
    }
    return baos.toByteArray();
  }
  
  public List<String> getCreatedAssetDescriptions() {
    // Descriptions come in the fixed order model, image, raw traffic; the capacity of 3 matches
    // the three flags.
    List<String> rc = new ArrayList<String>(3);
    if (vsModel)
      rc.add(VS_MODEL_ASSET);
    if (vsImage)
      rc.add(VS_IMAGE_ASSET);
    if (rawTraffic)
      rc.add(RAW_TRAFFIC_ASSET);
    return rc;
  }
}
