/*
 * Drives a recording session against a mobile asset. A test exec must be set first, since it
 * lazily yields the asset context, and an asset must be set before createSession opens and
 * connects a MobileSession and stores its first frame. That frame holds the page source as JSON,
 * XML when the useScreenXml property is true, and a screenshot whose rotation is fixed using that
 * JSON. A failure during createSession closes any half-opened session before rethrowing as
 * RecorderException. Changing the test exec closes an open session, empties the recording and
 * drops the cached context.
 */
package com.obvelor.lisa.mobile.ui.recorder.impl;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.AssetRuntimeManager;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.NoopProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;
import com.obvelor.lisa.mobile.ui.recorder.Recorder;
import com.obvelor.lisa.mobile.ui.recorder.RecorderException;
import com.obvelor.lisa.mobile.ui.recorder.Recording;
import com.obvelor.lisa.mobile.ui.recorder.RecordingFrame;
import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.ObjectUtils;
import com.obvelor.lisa.mobile.utils.properties.WithPropertiesSupport;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebDriver;

public class RecorderImpl extends WithPropertiesSupport implements Recorder
{

  /**
   * Asset to open; when it is not a RuntimeAsset, createSession opens an evaluated clone and
   * leaves this field unchanged.
   */
  private Asset<? extends MobileSession> asset;
  /**
   * Built lazily by getAssetContext and reset to null by setTestExec, so the next call rebuilds it
   * for the new test exec.
   */
  private AssetContext assetContext;
  private Recording recording;
  /**
   * Whether this is null decides whether createSession or closeSession may run; it is set once
   * openAsset returns and cleared by closeSession or releaseSession.
   */
  private MobileSession session;
  private TestExec testExec;

  @Override
  public synchronized void closeSession() throws RecorderException
  {
    // Closing twice is an error rather than a no-op; the field is cleared only after close
    // returns, so if close throws the session stays set.
    if (session == null)
      throw new RecorderException("The session is already closed");

    session.close();
    session = null;
  }

  @Override
  public synchronized void createSession() throws RecorderException
  {
    // Only one session at a time, so closeSession must run before another create.
    if (session != null)
      throw new RecorderException("A session is already created");

    try
    {
      // Defaults to false when unset; it drives both the mobile property given to the session and
      // whether the first frame gets XML.
      boolean useScreenXml = getPropertyAsBoolean("useScreenXml", Boolean.FALSE);

      // These locals shadow the fields of the same name; the getters are used so that the context
      // is built on demand.
      TestExec testExec = getTestExec();
      if (testExec == null)
        throw new RecorderException("The test exec cannot be null");

      AssetContext assetContext = getAssetContext();
      if (assetContext == null)
        throw new RecorderException("The asset context cannot be null");

      Asset<? extends MobileSession> asset = getAsset();
      if (asset == null)
        throw new RecorderException("The asset cannot be null");

      // Evaluate the asset if it is not already evaluated.
      if (!(asset instanceof RuntimeAsset))
        asset = AssetUtils.cloneAndEvaluateAsset(assetContext, getTestExec(), asset, ProgressUtils.wrapIndeterminate(NoopProgressCallback.instance));

      // Open the asset.
      session = (MobileSession)assetContext.getAssetRuntime().openAsset(assetContext, asset, ProgressUtils.wrapIndeterminate(NoopProgressCallback.instance));
      // The property is set before connect, so it is already in place when the session connects.
      session.setMobileProperty("use.screen.xml", Boolean.toString(useScreenXml));
      session.connect();

      // Ensure that a HTML5 app on android (phonegap, cordova) will be completely loaded (webviewer is ready).
      if (isSelendroidPhoneGap(session))
      {
        // Polls up to 15 times, sleeping 2000 ms after each miss, so a page that never loads fails
        // after about 30 seconds.
        if (!waitForSelendroidPhoneGap(session, 2000, 15))
          throw new RecorderException("A timeout occurred while waiting for the hybrid app to load");
      }

      // Initalize the recording.
      getRecording().clear();
      // Clearing first means that, on success, the recording holds only this session's opening
      // frame.
      Recording recording = getRecording();
      RecordingFrame frame = new RecordingFrameImpl();

      // Set the json (also we need it to fix rotation)
      frame.setJson(session.getPageSource(true));

      // Set the xml
      if (useScreenXml)
        frame.setXml(session.getPageSourceAsXml());

      // Set the image
      frame.setImage(getScreenshot(session, frame.getJson()));
      recording.add(frame);
    }
    catch (RecorderException exception)
    {
      // Each failure path closes and clears a session that openAsset may already have returned, so
      // createSession can be called again.
      releaseSession();
      throw exception;
    }
    catch (LisaException exception)
    {
      releaseSession();
      // The cause is unwrapped when present, so the RecorderException carries the underlying error
      // rather than the LisaException around it.
      throw new RecorderException("An error occurred while opening the asset", exception.getCause() == null ? exception : exception.getCause());
    }
    catch (Exception exception)
    {
      releaseSession();
      throw new RecorderException("An error occurred while opening the asset", exception);
    }
  }

  @Override
  public synchronized Asset<? extends MobileSession> getAsset()
  {
    return asset;
  }

  /**
   * On first use, builds the context from the runtime manager for the current test exec and caches
   * it; throws when no test exec is set or no manager is found.
   */
  public synchronized AssetContext getAssetContext() throws RecorderException
  {
    if (assetContext == null)
    {
      if (testExec == null)
        throw new RecorderException("The testExec cannot be null");

      AssetRuntimeManager manager = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(testExec);
      if (manager == null)
        throw new RecorderException("The asset runtime manager cannot be null");

      assetContext = manager.getModelContext();

    }

    return assetContext;
  }

  @Override
  public synchronized List<AssetInfo> getAssetInfos() throws RecorderException
  {
    AssetContext assetContext = getAssetContext();
    if (assetContext == null)
      throw new RecorderException("The asset context cannot be null");

    // Copies the assets whose type is the MobileSession class name into a new list the caller may
    // modify.
    List<AssetInfo> assetInfos = new ArrayList<>(assetContext.getAssetDatabase().listAssetsByType(assetContext, new String[] { "com.obvelor.lisa.mobile.appium.assets.MobileSession" }));
    return assetInfos;
  }

  @Override
  public Recording getRecording()
  {
    // Created on first access and then reused; setTestExec and createSession only clear it and
    // never replace it.
    if (recording == null)
      recording = new RecordingImpl();

    return recording;
  }

  protected synchronized byte[] getScreenshot(MobileSession session, String json) throws LisaException
  {
    AssertUtils.assertArgument(session != null, "The session cannot be null");

    // For PhoneGap apps on iOS, the driver is switched to native mode for the capture and back to
    // web mode for the session's platform afterwards, then the bytes go with the JSON through
    // fixScreenRotation.
    WebDriver driver = session.getInnerWebDriver();
    byte[] result = null;

    // Force to native mode for phonegap apps on iOS
    if (session.isPhonegap() && session.isIOS() && (driver instanceof MobileWebDriver))
    {
      ((MobileWebDriver)driver).setNativeMode();
    }

    // Get the screenshot
    result = session.getScreenshotAs(OutputType.BYTES);

    // Set back to web mode
    if (session.isPhonegap() && session.isIOS() && (driver instanceof MobileWebDriver))
    {
      ((MobileWebDriver)driver).setWebMode(session.getPlatform());
    }

    // Fix rotation
    result = session.fixScreenRotation(result, json);

    return result;
  }

  @Override
  public synchronized MobileSession getSession()
  {
    return session;
  }

  @Override
  public TestExec getTestExec()
  {
    return testExec;
  }

  /**
   * True only for a non-null session that is both PhoneGap and Selendroid.
   */
  private boolean isSelendroidPhoneGap(MobileSession session)
  {
    if (session == null)
      return false;

    return session.isPhonegap() && session.isSelendroid();
  }

  /**
   * Best-effort close for createSession failures: exceptions from close are swallowed so the
   * original error reaches the caller, and the field is cleared either way.
   */
  private void releaseSession()
  {
    if (session == null)
      return;

    try
    {
      session.close();
    }
    catch (Exception ignored)
    {
    }
    session = null;
  }

  @Override
  public synchronized void setAsset(Asset<? extends MobileSession> asset)
  {
    this.asset = asset;
  }

  @Override
  public synchronized void setTestExec(TestExec testExec) throws RecorderException
  {
    // Null is rejected, and passing an exec that ObjectUtils.equal treats as the current one is a
    // no-op that keeps the session, recording and context.
    if (testExec == null)
      throw new RecorderException("The testExec cannot be null");

    if (ObjectUtils.equal(this.testExec, testExec))
      return;

    // A different exec invalidates the session, the recorded frames and the cached context, which
    // are reset in that order before the new exec is stored.
    if (session != null)
      closeSession();

    Recording recording = getRecording();
    recording.clear();

    assetContext = null;
    this.testExec = testExec;
  }

  /**
   * Lowercases the raw page source and looks for a closing body tag, sleeping timeout milliseconds
   * after each miss. It returns true if any of the repeat passes saw the tag, and stops polling if
   * a sleep is interrupted.
   */
  private boolean waitForSelendroidPhoneGap(MobileSession session, int timeout, int repeat)
  {
    String tag = "</body>";
    boolean found = false;
    for (int count = 0; count < repeat; count++)
    {
      String pageSource = session.getInnerWebDriver().getPageSource();
      if (pageSource.toLowerCase().contains(tag))
      {
        found = true;
      }
      else
      {
        try { Thread.sleep(timeout); } catch (InterruptedException exception) { break; }
      }
    }
    return found;
  }

}
