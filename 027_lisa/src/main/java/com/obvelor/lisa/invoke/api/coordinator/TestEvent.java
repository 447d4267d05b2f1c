/*
 * Carries one event raised during a test run: the event kind, its numeric id, instance and robot
 * numbers, short and long descriptions, simulator, staging and step identifiers, test name and
 * run, a timestamp, string values for failure, suspicious, test-over, VSE, whole-test failure and
 * whole-test-over events, and a summary. Both constructors pass null for all four inherited schema
 * attributes, so an instance carries no schema location of its own. Objects are filled by the
 * twenty-argument constructor, by setters, or by copy from another TestEvent.
 */
package com.obvelor.lisa.invoke.api.coordinator;

import com.obvelor.lisa.invoke.api.common.BaseOperation;

import java.util.Date;

/**
 * This class will serialize TestEvent resource.
 *
 */
 public class TestEvent extends CommonAttributes implements BaseOperation {
    /**
     * Names the event kind; copy assigns it directly, while every other field goes through its
     * setter.
     */
    private String event;
    private int eventId;
    private int instance;
    private String longDesc;
    private int robot;
    private String shortDesc;
    private String simulator;
    private String stagingUid;
    private String stepName;
    private String stepUid;
    private String testName;
    private String testRun;
    /**
     * Date is mutable, and the constructor, getter, setter and copy all pass the same instance
     * along, so changing that Date through one TestEvent changes it for every object holding it.
     */
    private Date timeStamp;

    private String failureEvent;
    private String suspiciousEvent;
    private String testOverEvent;
    private String vseEvent;
    private String wholeTestFailureEvent;
    private String wholeTestOverEvent;
    private String summary;

    /**
     * Starts with every field at its default: null for the strings and the Date, zero for eventId,
     * instance and robot.
     */
    public TestEvent() {
        super(null, null, null, null);
    }

    public void setXMLNameSpace() {

        
    }

    /**
     * Ignores any argument that is not a TestEvent, null included. Only the twenty fields declared
     * here are copied; this object's inherited schema attributes keep their current values.
     */
    public void copy(Object object) {
        if (object instanceof TestEvent) {
            TestEvent testEvent = (TestEvent) object;
            this.event = testEvent.getEvent();
            this.setEventId(testEvent.getEventId());
            this.setInstance(testEvent.getInstance());
            this.setLongDesc(testEvent.getLongDesc());
            this.setRobot(testEvent.getRobot());
            this.setShortDesc(testEvent.getShortDesc());
            this.setSimulator(testEvent.getSimulator());
            this.setStagingUid(testEvent.getStagingUid());
            this.setStepName(testEvent.getStepName());
            this.setStepUid(testEvent.getStepUid());
            this.setTestName(testEvent.getTestName());
            this.setTestRun(testEvent.getTestRun());
            // The Date reference is taken over from the source event, not cloned.
            this.setTimeStamp(testEvent.getTimeStamp());

            this.setFailureEvent(testEvent.getFailureEvent());
            this.setSuspiciousEvent(testEvent.getSuspiciousEvent());
            this.setTestOverEvent(testEvent.getTestOverEvent());
            this.setVseEvent(testEvent.getVseEvent());
            this.setWholeTestFailureEvent(testEvent.getWholeTestFailureEvent());
            this.setWholeTestOverEvent(testEvent.getWholeTestOverEvent());
            this.setSummary(testEvent.getSummary());

        }

    }

    /**
     * Arguments are positional and their order differs from the field order: testName comes before
     * stepName and stepUid, and the fourth argument, logDesc, fills longDesc. For example, a call
     * whose fourth argument is "timeout" and whose ninth is "suite" stores "timeout" as the long
     * description and "suite" as the test name.
     */
    public TestEvent(String event, int eventId, int instance, String logDesc,
            int robot, String shortDesc, String simulator, String stagingUid,
            String testName, String stepName, String stepUid, String testRun,
            Date timeStamp, String failureEvent, String suspiciousEvent,
            String testOverEvent, String vseEvent, String wholeTestFailureEvent,
            String wholeTestOverEvent, String summary) {
        super(null, null, null, null);

        this.event = event;
        this.eventId = eventId;
        this.instance = instance;
        this.longDesc = logDesc;
        this.robot = robot;
        this.shortDesc = shortDesc;
        this.simulator = simulator;
        this.stagingUid = stagingUid;
        this.stepName = stepName;
        this.stepUid = stepUid;
        this.testName = testName;
        this.testRun = testRun;
        this.timeStamp = timeStamp;

        // The six event values and the summary are stored exactly as given; null is accepted for
        // each.
        this.failureEvent = failureEvent;
        this.suspiciousEvent = suspiciousEvent;
        this.testOverEvent = testOverEvent;
        this.vseEvent = vseEvent;
        this.wholeTestFailureEvent = wholeTestFailureEvent;
        this.wholeTestOverEvent = wholeTestOverEvent;
        this.summary = summary;

    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getInstance() {
        return instance;
    }

    public void setInstance(int instance) {
        this.instance = instance;
    }

    public String getLongDesc() {
        return longDesc;
    }

    public void setLongDesc(String longDesc) {
        this.longDesc = longDesc;
    }

    public int getRobot() {
        return robot;
    }

    public void setRobot(int robot) {
        this.robot = robot;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public String getSimulator() {
        return simulator;
    }

    public void setSimulator(String simulator) {
        this.simulator = simulator;
    }

    public String getStagingUid() {
        return stagingUid;
    }

    public void setStagingUid(String stagingUid) {
        this.stagingUid = stagingUid;
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public String getStepUid() {
        return stepUid;
    }

    public void setStepUid(String stepUid) {
        this.stepUid = stepUid;
    }

    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public String getTestRun() {
        return testRun;
    }

    public void setTestRun(String testRun) {
        this.testRun = testRun;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getFailureEvent() {
        return failureEvent;
    }

    public void setFailureEvent(String failureEvent) {
        this.failureEvent = failureEvent;
    }

    public String getSuspiciousEvent() {
        return suspiciousEvent;
    }

    public void setSuspiciousEvent(String suspiciousEvent) {
        this.suspiciousEvent = suspiciousEvent;
    }

    public String getTestOverEvent() {
        return testOverEvent;
    }

    public void setTestOverEvent(String testOverEvent) {
        this.testOverEvent = testOverEvent;
    }

    public String getVseEvent() {
        return vseEvent;
    }

    public void setVseEvent(String vseEvent) {
        this.vseEvent = vseEvent;
    }

    public String getWholeTestFailureEvent() {
        return wholeTestFailureEvent;
    }

    public void setWholeTestFailureEvent(String wholeTestFailureEvent) {
        this.wholeTestFailureEvent = wholeTestFailureEvent;
    }

    public String getWholeTestOverEvent() {
        return wholeTestOverEvent;
    }

    public void setWholeTestOverEvent(String wholeTestOverEvent) {
        this.wholeTestOverEvent = wholeTestOverEvent;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

}
