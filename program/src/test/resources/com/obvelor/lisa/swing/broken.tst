<?xml version="1.0" ?>
<TestCase name="broken" version="5">
    <id>broken</id>
    <Node name="click" log="" type="com.obvelor.lisa.swing.SwingTestNode" version="1" uid="1" think="0" useFilters="true" quiet="false" next="end">
        <xmlVersion>3</xmlVersion>
        <ifExceptionNodeName>fail</ifExceptionNodeName>
        <mouseinput>
            <clickCount>one</clickCount>
        </mouseinput>
    </Node>
</TestCase>
