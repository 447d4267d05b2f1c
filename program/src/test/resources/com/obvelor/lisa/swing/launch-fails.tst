<?xml version="1.0" ?>
<TestCase name="launch-fails" version="5">
    <id>launch-fails</id>
    <Node name="launch" log="" type="com.obvelor.lisa.swing.SwingTestNode" version="1" uid="1" think="0" useFilters="true" quiet="false" next="end">
        <xmlVersion>3</xmlVersion>
        <ifExceptionNodeName>end</ifExceptionNodeName>
        <launchprogram>
            <mainClassName>com.obvelor.lisa.swing.UpperCaseForm</mainClassName>
            <mainMethodName>main</mainMethodName>
            <jvmConfiguration>
                <version>2</version>
                <name>default</name>
                <jvmExePath>{{java.home}}/bin/no-such-java</jvmExePath>
            </jvmConfiguration>
            <closePreviousTestProgram>true</closePreviousTestProgram>
        </launchprogram>
    </Node>
</TestCase>
