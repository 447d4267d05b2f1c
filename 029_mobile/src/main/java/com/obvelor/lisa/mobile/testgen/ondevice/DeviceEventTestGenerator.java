/*
 * Replays a recorded stream of device events against a live mobile session through MobileRecorder,
 * turning taps, swipes, text changes and orientation changes into executed ministeps, then writes
 * the recorded steps as a test case. marGenerator runs the whole job for one recording: it
 * rebuilds a scratch project, copies the app in, runs a generator, packs the test into a model
 * archive and deletes the project. Inside run, the event handlers read further events through the
 * private nextEvent and peekEvent wrappers, which assign those events to the pending
 * StepConversion until execute closes it.
 */
package com.obvelor.lisa.mobile.testgen.ondevice;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.mobile.appium.ScreenXml;
import com.obvelor.lisa.mobile.appium.UITarget;
import com.obvelor.lisa.mobile.appium.Verb;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.gestures.GestureBuilder;
import com.obvelor.lisa.mobile.gestures.GestureUtils;
import com.obvelor.lisa.mobile.recorder.MobileRecorder;
import com.obvelor.lisa.mobile.recorder.MobileTestWriter;
import com.obvelor.lisa.mobile.service.DeviceRecorderService;
import com.obvelor.lisa.mobile.utils.ActionUtils;
import com.obvelor.lisa.mobile.utils.AssetUtils;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileUtils;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.TestMariBuilder;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.Parameter;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeviceEventTestGenerator implements DeviceEventConstants {

    private static final Log LOGGER = LogFactory.getLog(DeviceEventTestGenerator.class);

    private final DeviceEventStream recordedEvents;
    private final MobileRecorder recorder;
    private final File outputTestFile;
    private final Map<String, Object> deviceInfo;
    private final Dimension screenSize;
    private final double pixelScale;

    private RuntimeAsset<? extends MobileSession> asset = null;

    private String appiumVersion = null;

    /**
     * History of executed ministeps with the events that produced them; lastStep reads its tail to
     * decide whether a tap follows a swipe.
     */
    private List<StepConversion> conversionHistory = new ArrayList<StepConversion>();
    /**
     * Collects every event read since the last execute; execute stores it with its ministep and
     * starts a fresh one.
     */
    private StepConversion nextConversion = new StepConversion();

    public DeviceEventTestGenerator(DeviceEventStream recordedEvents,
                                    File appFile,
                                    File outputTest,
                                    Project project) throws IOException, 
                                                            LisaException {
        this.recordedEvents = recordedEvents;
        this.outputTestFile = outputTest;

        AssetContext assetContext = AssetUtils.getAssetContext(project);
        Map<String, String> props = DeviceEventUtils.getAssetProperties(project, recordedEvents, appFile);
        AssetInfo assetInfo = AssetUtils.newAsset(assetContext, "Device Recording - ", props);

        this.recorder = new MobileRecorder(assetContext,
                                           AssetUtils.getRefAsset(assetInfo),
                                           project);

        // If the stream has not yet read its first record, this call consumes it, so run's loop
        // begins after the device record.
        this.deviceInfo = recordedEvents.getDeviceInfo();

        // SCREEN_SIZE must be a two-number array and PIXEL_SCALE a number; DeviceEventJSON turns
        // the JSON array into Object[] for the cast below.
        this.screenSize = getScreenSize(deviceInfo);
        this.pixelScale = ((Number) deviceInfo.get(PIXEL_SCALE)).doubleValue();
    }
    
    public static boolean marGenerator(String recordingId) {
        
        File projectRoot = DeviceRecorderService.getProjectDir(recordingId);

        // A project directory left for the same recording id is removed first; a failed delete is
        // only printed and work goes on.
        if( projectRoot.isDirectory() ) {
            try {
                FileUtils.delete(projectRoot);
            }
            catch (FileException e) {
                e.printStackTrace();
            }
        }

        projectRoot.mkdirs();
        Project project = Project.createNewProject(projectRoot);
        
        File recordingFile = DeviceRecorderService.getRecordingFile(recordingId);
        
        try {
            
            DeviceEventStream stream = new DeviceEventStream(recordingFile);
            
            // The app id, version and name come from the recording's device record and serve to
            // locate the app build and to name the test.
            Map<String, Object> deviceInfo = stream.getDeviceInfo();
            String appId = (String) deviceInfo.get(APP_ID);
            String appVersion = (String) deviceInfo.get(APP_VERSION);
            String appName = (String) deviceInfo.get(APP_NAME);
            
            File appFile = DeviceRecorderService.findAppByIdVersion(appId, appVersion);
            // The app is copied into the project's Data/mobile folder for the generator and
            // deleted again after run, before the archive is built.
            File projAppFile = new File( projectRoot, "Data/mobile/" + appFile.getName() );
            FileUtils.copy(appFile, projAppFile);
            
            // resolveInside rejects an app name that would place the test outside Tests, such as
            // one containing "../".
            File outputTest = resolveInside(new File(projectRoot, "Tests"), appName + ".tst");
            DeviceEventTestGenerator testGenerator 
                = new DeviceEventTestGenerator(stream, projAppFile, outputTest, project);
            testGenerator.run();
            
            FileUtils.delete(projAppFile);
            
            String config = project.getActiveConfig().getLocation();
            ModelArchiveInfo marInfo = TestMariBuilder
                .newBuilder()
                .testCase(outputTest.getAbsolutePath())
                .configFile(config)
                .build();
            
            ModelArchive mar = new ModelArchive(project, marInfo);
            File marFile = DeviceRecorderService.getMarFile(recordingId);
            marFile.getParentFile().mkdirs();
            mar.writeModelArchive(marFile);
            
            FileUtils.delete(projectRoot);
        } catch( Throwable t) {
            t.printStackTrace();
        }

        return true;
    }

    private static File resolveInside(File baseDir, String name) throws IOException {
        File file = new File(baseDir, name);
        // The trailing separator keeps a sibling such as Tests2 from passing the prefix test;
        // canonical paths resolve ".." and links before the comparison.
        String basePath = baseDir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    private static Dimension getScreenSize(Map<String, Object> deviceInfo) {
        // Index 0 is the width and index 1 the height; any Number type is accepted.
        Object[] dims = (Object[]) deviceInfo.get(SCREEN_SIZE);
        int width = ((Number) dims[0]).intValue();
        int height = ((Number) dims[1]).intValue();
        return new Dimension(width, height);
    }

    public boolean run() throws LisaException, IOException {

        asset = recorder.getAsset();
        appiumVersion = recorder.getDriver().getAppiumVersion();

        // Wait for the starting screen before reading the first page source.
        try {
            Thread.sleep(6000);
        }
        catch( InterruptedException e ) {
            Thread.currentThread().interrupt();
        }
        // Both results are discarded; the same pair of reads follows each handled event after the
        // same pause.
        recorder.getDriver().getPageSource();
        recorder.getDriver().getPageSourceAsXml();
        
        DeviceEvent event;
        // The loop ends at end of stream or on interrupt; either way the steps gathered so far are
        // still written by createTestCase.
        while (!Thread.currentThread().isInterrupted() && (event = nextEvent()) != null) {
            String name = event.getName();
            if( name == null ) continue;
            
            // Only text changes, orientation changes and touch starts produce steps; segue, shake,
            // back and stray touch events fall to default and are skipped, though they still count
            // toward the next step's events.
            switch( name ) {
                
                case TEXT_CHANGED:
                    handleTextField(event);
                    break;
                    
                case ORIENTATION_CHANGED:
                    handleOrientationChange(event);
                    break;
                    
                case TOUCHES_BEGAN:
                    handleTouches(event);
                    break;
                
                default :
                    // skip
                    break;
                
            }
            
            try {
                Thread.sleep(6000);
            }
            catch( InterruptedException ie) {
                break;
            }

            recorder.getDriver().getPageSource();
            recorder.getDriver().getPageSourceAsXml();
        }

        createTestCase();
        // True only when a session asset was obtained and the test file was written.
        return asset != null && outputTestFile.exists();
    }

    private void createTestCase() throws LisaException, FileNotFoundException, IOException {
        // The recorder is stopped before its first UI state is turned into test steps.
        recorder.stopRecorder();
        File parentDir = outputTestFile.getParentFile();
        if( !parentDir.exists() ) {
            parentDir.mkdirs();
        }
        TestCaseInfo tcInfo = new TestCaseInfo("OnDeviceTest");
        MobileTestWriter writer = new MobileTestWriter(tcInfo, null, asset, appiumVersion, true);
        writer.buildTestSteps(recorder.getFirstUIState());
        tcInfo.writeXML( new PrintWriter(outputTestFile) );
    }
    
    private void handleTouches(DeviceEvent touchesBegan) throws IOException, LisaException {
        
        List<DeviceEvent> touchEvents = new ArrayList<DeviceEvent>();
        touchEvents.add(touchesBegan);
        
        DeviceEvent touchEvent;
        long touchElapsed = 0;
        // Reads until TOUCHES_ENDED, TOUCHES_CANCELLED or end of stream; each event's delta, even
        // a skipped non-touch one, adds to the gesture duration.
        while ((touchEvent = nextEvent()) != null) {
            
            touchElapsed += touchEvent.getDeltaMs();
            
            String name = touchEvent.getName();
            if (name == null || !isTouchEvent(name)) {
                LOGGER.warn("Read a non-touch event while reading touches: " + touchEvent);
                continue;
            }

            touchEvents.add(touchEvent);
            
            if (TOUCHES_ENDED.equals(name)) {
                break;
            }

            if (TOUCHES_CANCELLED.equals(name)) {
                LOGGER.warn("Touches ended with cancelled: " + touchEvent);
                // A cancelled gesture produces no step, but its events stay with the pending
                // StepConversion and go to the next executed step.
                return;
            }
        }

        Point start = null;
        Point end = null;

        // determine start and end points
        for (DeviceEvent touch : touchEvents) {
            Object[][] touchPoints = (Object[][]) touch.getPayload();
            if (touchPoints == null || touchPoints.length <= 0) {
                continue;
            }

            // The first event with points supplies its first point as start; each later one
            // supplies its last point, so end is the final point of the last such event.
            int index = (start == null) ? 0 : touchPoints.length - 1;
            end = getPoint(touchPoints, screenSize, index);

            if (start == null) {
                start = end;
            }
        }

        // wider than 5 points is a swipe -- maybe -- otherwise, a tap:
        if (start.distance(end) > 5 * pixelScale) {
            // The threshold scales with pixel scale: at 2.0 a move over 10 units is a drag, so
            // (100,200) to (100,215) becomes a swipe lasting touchElapsed ms.
            LOGGER.info("Swipe from " + start + " to " + end + " over " + touchElapsed + "ms");
            Parameter drag = GestureBuilder.mouseDrag(recorder, start, end, touchElapsed);
            execute(drag);
        }
        else {
            // This could be a button that is triggering a segue
            String xpath = null;

            // Check this first, because the next action may be a segue:
            DeviceEvent peek = peekEvent();
            String tapPath = null;
            
            // A segue right after the tap is consumed here, and its path, not the tap point, picks
            // the target.
            if( peek != null && SEGUE.equals(peek.getName())) {
                nextEvent();
                
                tapPath = peek.getPath();
                
                // Assume tapPath == "UITableViewCell[Author]@1.00,154.00"
                DeviceEventPath path = new DeviceEventPath(tapPath);
                if( path.getPredicate() != null && path.getType().equals("UITableViewCell")) {
                    String label = path.getPredicate();
                    // Single quotes are used unless the label contains one: label Author gives
                    // //UIATableCell/UIAStaticText[@label='Author'].
                    String quote = label.contains("'") ? "\"" : "'";
                    xpath = "//UIATableCell/UIAStaticText[@label=" + quote + label + quote + "]";
                }
                
            }

            // * if it was a swipe event above, don't send a swipe->tap step to the test (yet)
            // * if not, then try to match an xpath to the tap point, right now.
            else if( !GestureUtils.matchesVerb(lastStep(), Verb.SwipeScreen) ) {
            
                // Runs only when no segue followed and the last executed step was not a screen
                // swipe; the recorder then resolves the element under the scaled point.
                Point scaledStart = scalePointForUITarget(start);
                recorder.updateUiTarget(scaledStart);
                UITarget uiTarget = recorder.getCurrentUiTarget();
    
                if( uiTarget != null ) {
                    String target = uiTarget.getTarget();
                    xpath = ActionUtils.stripXPathWrapper(target);
                }
            }
            // Without an xpath from either branch, the tap is sent as unscaled screen coordinates.
            if (xpath == null) {
                LOGGER.info("Tap at " + start);
                execute(GestureBuilder.tap(recorder, start.x, start.y));
            }
            else {
                LOGGER.info("Tap " + xpath);
                execute(GestureBuilder.tap(xpath));
            }
        }
   }

    private void handleTextField(DeviceEvent textChanged) throws LisaException {
        String textPath = textChanged.getPath();
        String newValue = textChanged.getPayload().toString();
        
        // The type must be letters only, so a path with a bracketed predicate such as
        // UITableViewCell[Author]@1.00,154.00 does not match and is only logged.
        Pattern pathRegex = Pattern.compile("([A-Za-z]+)@([\\d\\.]+),([\\d\\.]+)");
        
        Matcher matcher = pathRegex.matcher(textPath);
        if( matcher.matches() ) {
            String type = matcher.group(1);
            double x = Double.parseDouble(matcher.group(2));
            double y = Double.parseDouble(matcher.group(3));
            
            // Same arithmetic as DeviceEventPath.getPosition: each coordinate times the screen
            // dimension over pixel scale, truncated.
            Point scaledStart = new Point((int) (x * screenSize.width / pixelScale), (int) (y * screenSize.height / pixelScale));
            recorder.updateUiTarget(scaledStart);
            
            UITarget uiTarget = recorder.getCurrentUiTarget();
            if( uiTarget != null ) {
                String target = uiTarget.getTarget();
                String xpath = ActionUtils.stripXPathWrapper(target);
                
                Parameter action = GestureBuilder.setValue(recorder, uiTarget.getType(), xpath, newValue);
                LOGGER.info("SetValue " + newValue + " at " + xpath);
                execute(action);
            }
            else {
                LOGGER.error("Failed to find target at point: " + scaledStart);
            }
        }
        else {
            LOGGER.error("Failed to parse path: " + textPath);
        }
    }

    private void handleOrientationChange(DeviceEvent orientationChanged) throws LisaException {
        // The payload's string form is passed unchanged as the ChangeOrientation argument.
        String newOrientation = orientationChanged.getPayload().toString();
        execute(new Parameter(Verb.ChangeOrientation.toString(), newOrientation));
    }

    /**
     * Pairs one executed ministep with the events read while producing it, for logging and for
     * lastStep.
     */
    private static class StepConversion {
        
        public Parameter ministep;
        public List<DeviceEvent> fromEvents = new ArrayList<DeviceEvent>();
        
        public String toString() {
            return "" + ministep + " from " + fromEvents;
        }
    }
    
    private DeviceEvent nextEvent() {
        DeviceEvent result = recordedEvents.nextEvent();
        // The membership check keeps a peeked event from being listed twice when it is later
        // consumed; the null returned at end of stream is listed once as well.
        if (!nextConversion.fromEvents.contains(result)) {
            nextConversion.fromEvents.add(result);
        }
        return result;
    }
    
    private DeviceEvent peekEvent() {
        DeviceEvent result = recordedEvents.peekEvent();
        if (!nextConversion.fromEvents.contains(result)) {
            nextConversion.fromEvents.add(result);
        }
        return result;
    }

    private void execute(Parameter ministep) throws LisaException {
        // The step enters history before the recorder runs it, so a failing execute still leaves
        // it as lastStep.
        synchronized (conversionHistory) {
            nextConversion.ministep = ministep;
           
            conversionHistory.add(nextConversion);
            
            LOGGER.info(nextConversion.toString());
            
            nextConversion = new StepConversion();
        }
        
        recorder.execute(ministep);
      }
    
    private Parameter lastStep() {
        synchronized(conversionHistory) {
            if( conversionHistory.isEmpty() ) {
                return null;
            }
            else {
                return conversionHistory.get( conversionHistory.size() - 1 ).ministep;
            }
        }
    }
    
    private Point scalePointForUITarget(Point eventPoint) throws LisaException {
        // Divides by pixel scale, then shifts by the root element's origin in the cached screen
        // XML: (200,300) at scale 2 with root origin (0,20) becomes (100,170).
        Point scaled = new Point((int) (eventPoint.x / pixelScale), (int) (eventPoint.y / pixelScale));
        ScreenXml xml = recorder.getDriver().getCachedScreenXml();
        Rectangle bounds = xml.getRootBounds();
        scaled.x += bounds.x;
        scaled.y += bounds.y;
        
        return scaled;
    }
    
    private Point getPoint(Object[][] points, Dimension size, int i) {
        Object[] boxedPoint = points[i];
        // Point values are multiplied by the screen size: [0.5, 0.25] on a 320x568 screen gives
        // (160,142).
        int x = (int) (size.width * unboxDouble(boxedPoint[0]));
        int y = (int) (size.height * unboxDouble(boxedPoint[1]));
        return new Point(x, y);
    }

    private double unboxDouble(Object o) {
        // Any Number type is accepted; a non-number throws ClassCastException.
        return ((Number) o).doubleValue();
    }

    private boolean isTouchEvent(String name) {
        return TOUCH_EVENTS.contains(name);
    }
}
