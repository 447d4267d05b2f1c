package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.util.wsdl.UrlUtils;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.ws.WSSOAPProtocolHandler;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.net.URL;

/**
 * The handler class for {@link NewHTTPWSVSModelPanel}.
 * 
 */
public class NewHTTPWSVSModelPanelController {

  /**
   * The logical framework for this form.
   */
  private NewHTTPWSVSModelPanelState model;

  /**
   * Creates a new form handler given a specific model to handle.
   * 
   * @param model
   *          The model to handle.
   */
  public NewHTTPWSVSModelPanelController(NewHTTPWSVSModelPanelState model) {
    this.model = model;
  }

  /**
   * Performs the model validation and returns an error message if any.
   * 
   * @return The model state validation error or <code>null</code> if none.
   */
  public String validateModel() {

    /*
     * The VSI file name must be set and the listen port must be a valid port number.
     */
    int listenOn = this.model.getListenOn();
    // Checked first, so a bad port is reported only after a name is present.
    if (this.model.getVsiFileName() == null) {
      return ModuleVSE.resources.get("qsp.vs.capture.missing.name", new String[] {});
    } else if ((listenOn < NewHTTPWSModelPanelConstants.MIN_PORT_NUMBER)
        || (listenOn > NewHTTPWSModelPanelConstants.MAX_PORT_NUMBER)) {
      return ModuleVSE.resources.get("qsp.vs.capture.bad.listen.port", new String[] {});
    }

    /*
     * Check that the target is provided in a suitable way.
     */
    URL url;
    // A non-empty URL takes precedence; the host field is then not examined at all.
    if (hasUrl()) {
      url = UrlUtils.tryToParseUrl(this.model.getTargetUrl());
      if (url == null) {
        return ModuleVSE.resources.get("qsp.vs.capture.bad.url", new String[] {});
      }
    } else if (hasTarget()) {
      // The host is parsed as a URL too, so a bare name that UrlUtils cannot parse is rejected.
      url = UrlUtils.tryToParseUrl(this.model.getTargetHost());
      if (url == null) {
        return ModuleVSE.resources.get("qsp.vs.capture.bad.host", new String[] {});
      }
    } else {
      return ModuleVSE.resources.get("qsp.vs.capture.missing.dest", new String[] {});
    }

    return null;
  }

  public void execute(Project project, String fileName, File startLocation) {

    // Host, port and SSL are derived values, so a URL entry overrides the manual fields.
    RecordingSession recordingSession = HttpProtocolHandler.createRecordingSession(this.model.getVsiFileName(),
        this.model.getListenOn(), retrieveTargetHost(), retrieveTargetPort(), true, retrieveUseSsl(),
        new WSSOAPProtocolHandler());

    /* Set the image file name. */
    File imageFile = new File(ProjectManager.getVSImagesPath(project), this.model.getVsiFileName() + ".vsi");
    // The image is placed in the project's VS images path, not in the directory the panel chose.
    recordingSession.setServiceImageFileName(imageFile.getAbsolutePath());

    recordingSession.setModelFileName(this.model.getVsmFileName());

    /* Set the unknown transaction types */
    TransportProtocol protocol = recordingSession.getTransportProtocol();
    // The service image takes its unknown-request responses from the session's transport protocol.
    recordingSession.getServiceImage()
        .setUnknownConversationalRequestResponse(protocol.getUnknownConversationalResponse());
    recordingSession.getServiceImage().setUnknownStatelessRequestResponse(protocol.getUnknownStatelessResponse());

    startRecordingWizard(recordingSession);

  }

  public void startRecordingWizard(RecordingSession recordingSession) {
    RecordingWizard wizard = new RecordingWizard(recordingSession);

    // The first panels must exist before the frame opens; the two next calls then advance past the
    // first two pages.
    wizard.createFirstPanels();
    wizard.doFrameWiz(VSERecorderAction.TITLE);
    wizard.next(false);
    wizard.next(true);
  }

  private boolean hasUrl() {
    return !StrUtil.isEmpty(this.model.getTargetUrl());
  }

  private boolean hasTarget() {
    return !StrUtil.isEmpty(this.model.getTargetHost());
  }

  /**
   * Determine if SSL should be used by the recorder.
   * 
   * @return Whether or not the use of SSL is applied.
   */
  public boolean retrieveUseSsl() {
    if (hasUrl()) {
      return this.model.getTargetUrl().startsWith(NewHTTPWSModelPanelConstants.PROTOCOL_HTTPS + "://");
    } else {
      return this.model.isUseSsl();
    }
  }

  /**
   * Determine a port to use after considering possible target URL and the SSL flag.
   * 
   * @return The target port.
   */
  public int retrieveTargetPort() {
    URL targetUrl = hasUrl() ? UrlUtils.tryToParseUrl(this.model.getTargetUrl()) : null;
    // URL.getPort returns -1 when the URL has no port, which fails this range check and falls
    // through to the explicit port and then the defaults.
    if (targetUrl != null && targetUrl.getPort() >= NewHTTPWSModelPanelConstants.MIN_PORT_NUMBER
        && targetUrl.getPort() <= NewHTTPWSModelPanelConstants.MAX_PORT_NUMBER) {
      return targetUrl.getPort();
    }
    if (this.model.getTargetPort() >= NewHTTPWSModelPanelConstants.MIN_PORT_NUMBER
        && this.model.getTargetPort() <= NewHTTPWSModelPanelConstants.MAX_PORT_NUMBER) {
      /*
       * Prefer the explicitly given port.
       */
      return this.model.getTargetPort();
    } else {
      if (hasUrl()) {
        if (this.model.getTargetUrl().startsWith(NewHTTPWSModelPanelConstants.PROTOCOL_HTTPS + "://")) {
          return NewHTTPWSModelPanelConstants.DEFAULT_HTTPS_PORT;
        }
        return NewHTTPWSModelPanelConstants.DEFAULT_HTTP_PORT;
      } else {
        if (this.model.isUseSsl()) {
          return NewHTTPWSModelPanelConstants.DEFAULT_HTTPS_PORT;
        }
        return NewHTTPWSModelPanelConstants.DEFAULT_HTTP_PORT;
      }
    }
  }

  /**
   * Determine the target host, taken from the target URL if one is given.
   * 
   * @return The target host to use in target Web Services.
   */
  public String retrieveTargetHost() {
    if (hasUrl()) {
      URL url = UrlUtils.tryToParseUrl(this.model.getTargetUrl());
      if (url != null) {
        return url.getHost();
      }
      // Returns null for an unparseable URL; validateModel rejects that case before execute runs.
      return null;
    } else {
      return this.model.getTargetHost();
    }
  }

}
