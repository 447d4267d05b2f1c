<?xml version="1.0" ?>
<TestCase name="form" version="5">
    <id>form</id>
    <Node name="launch" log="" type="com.obvelor.lisa.swing.SwingTestNode" version="1" uid="1" think="0" useFilters="true" quiet="false" next="type">
        <xmlVersion>3</xmlVersion>
        <ifExceptionNodeName>fail</ifExceptionNodeName>
        <launchprogram>
            <mainClassName>com.obvelor.lisa.swing.UpperCaseForm</mainClassName>
            <mainMethodName>main</mainMethodName>
            <jvmParameters>--add-opens=java.desktop/javax.swing=ALL-UNNAMED</jvmParameters>
            <bootstrapClasspath>{{classpath}}</bootstrapClasspath>
            <jvmConfiguration>
                <version>2</version>
                <name>default</name>
                <jvmExePath>{{java.home}}/bin/java</jvmExePath>
            </jvmConfiguration>
            <closePreviousTestProgram>true</closePreviousTestProgram>
        </launchprogram>
    </Node>
    <Node name="type" log="" type="com.obvelor.lisa.swing.SwingTestNode" version="1" uid="2" think="0" useFilters="true" quiet="false" next="ok">
        <xmlVersion>3</xmlVersion>
        <ifExceptionNodeName>fail</ifExceptionNodeName>
        <textinput>
            <componentId class="componentid">
                <version>5</version>
                <className>javax.swing.JTextField</className>
                <index>1</index>
                <name>field</name>
            </componentId>
            <inputText>hi</inputText>
            <keyStrokeCommands>
                <string>pressed H</string>
                <string>released H</string>
                <string>pressed I</string>
                <string>released I</string>
            </keyStrokeCommands>
        </textinput>
    </Node>
    <Node name="ok" log="" type="com.obvelor.lisa.swing.SwingTestNode" version="1" uid="3" think="0" useFilters="true" quiet="false" next="read">
        <xmlVersion>3</xmlVersion>
        <ifExceptionNodeName>fail</ifExceptionNodeName>
        <mouseinput>
            <componentId class="abstractbuttonid">
                <version>5</version>
                <className>javax.swing.JButton</className>
                <index>1</index>
                <text>OK</text>
            </componentId>
            <id>500</id>
            <modifiers>16</modifiers>
            <clickCount>1</clickCount>
            <x>5</x>
            <y>5</y>
        </mouseinput>
    </Node>
    <Node name="read" log="" type="com.obvelor.lisa.swing.SwingTestNode" version="1" uid="4" think="0" useFilters="true" quiet="false" next="unknown">
        <xmlVersion>3</xmlVersion>
        <ifExceptionNodeName>fail</ifExceptionNodeName>
        <CheckResult assertTrue="false" name="field reads HI" log="" type="com.obvelor.lisa.test.CheckResultContains">
            <then>fail</then>
            <param>Text "HI"</param>
        </CheckResult>
        <mouseinput>
            <componentId class="componentid">
                <version>5</version>
                <className>javax.swing.JTextField</className>
                <index>1</index>
                <name>field</name>
            </componentId>
            <id>500</id>
            <modifiers>16</modifiers>
            <clickCount>1</clickCount>
            <x>5</x>
            <y>5</y>
        </mouseinput>
    </Node>
    <Node name="unknown" log="" type="com.obvelor.lisa.swing.SwingTestNode" version="1" uid="5" think="0" useFilters="true" quiet="false" next="end">
        <xmlVersion>3</xmlVersion>
        <ifExceptionNodeName>notFound</ifExceptionNodeName>
        <mouseinput>
            <componentId class="abstractbuttonid">
                <version>5</version>
                <className>javax.swing.JCheckBox</className>
                <index>1</index>
                <text>Agree</text>
            </componentId>
            <overrideGlobalWaitForComponentTimeout>true</overrideGlobalWaitForComponentTimeout>
            <waitForComponentTimeoutMillis>500</waitForComponentTimeoutMillis>
            <id>500</id>
            <modifiers>16</modifiers>
            <clickCount>1</clickCount>
        </mouseinput>
    </Node>
    <Node name="notFound" log="" type="com.obvelor.lisa.test.TestNodeLogger" version="1" uid="6" think="0" useFilters="true" quiet="false" next="end">
        <log>not found</log>
    </Node>
</TestCase>
