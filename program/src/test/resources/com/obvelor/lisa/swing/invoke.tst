<?xml version="1.0" ?>
<TestCase name="invoke" version="5">
    <id>invoke</id>
    <Node name="invoke" log="" type="com.obvelor.lisa.swing.SwingTestNode" version="1" uid="1" think="0" useFilters="true" quiet="false" next="end">
        <xmlVersion>3</xmlVersion>
        <ifExceptionNodeName>noProxy</ifExceptionNodeName>
        <invokecomponentmethods/>
    </Node>
    <Node name="noProxy" log="" type="com.obvelor.lisa.test.TestNodeLogger" version="1" uid="2" think="0" useFilters="true" quiet="false" next="end">
        <log>no proxy</log>
    </Node>
</TestCase>
