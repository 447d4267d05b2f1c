<?xml version="1.0" ?>
<TestCase name="applet-fails" version="5">
    <id>applet-fails</id>
    <Node name="launch" log="" type="com.obvelor.lisa.swing.SwingTestNode" version="1" uid="1" think="0" useFilters="true" quiet="false" next="end">
        <xmlVersion>3</xmlVersion>
        <ifExceptionNodeName>end</ifExceptionNodeName>
        <launchapplet>
            <appletClassName>java.applet.Applet</appletClassName>
            <height>10</height>
            <width>10</width>
            <jvmConfiguration>
                <version>2</version>
                <name>default</name>
                <jvmExePath>{{java.home}}/bin/no-such-java</jvmExePath>
            </jvmConfiguration>
            <closePreviousTestProgram>true</closePreviousTestProgram>
        </launchapplet>
    </Node>
</TestCase>
