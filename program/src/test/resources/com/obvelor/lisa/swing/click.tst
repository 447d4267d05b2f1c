<?xml version="1.0" ?>
<TestCase name="click" version="5">
    <id>click</id>
    <Node name="click" log="" type="com.obvelor.lisa.swing.SwingTestNode" version="1" uid="1" think="0" useFilters="true" quiet="false" next="end">
        <xmlVersion>3</xmlVersion>
        <ifExceptionNodeName>notRunning</ifExceptionNodeName>
        <mouseinput>
            <componentId class="abstractbuttonid">
                <version>5</version>
                <className>javax.swing.JButton</className>
                <index>1</index>
                <text>OK</text>
            </componentId>
            <clickCount>1</clickCount>
        </mouseinput>
    </Node>
    <Node name="notRunning" log="" type="com.obvelor.lisa.test.TestNodeLogger" version="1" uid="2" think="0" useFilters="true" quiet="false" next="end">
        <log>no program</log>
    </Node>
</TestCase>
