<?xml version="1.0" ?>
<TestCase name="report-run" version="5">
    <id>report-run</id>
    <Node name="log" log="" type="com.obvelor.lisa.test.TestNodeLogger" version="1" uid="1" think="2500" useFilters="true" quiet="false" next="end">
        <log>Hello</log>
    </Node>
    <Node name="end" log="" type="com.obvelor.lisa.test.NormalEnd" version="1" uid="2" think="0" useFilters="true" quiet="false" next="fail"/>
</TestCase>
