<?xml version="1.0" ?>
<TestCase name="subprocess" version="5">
    <id>subprocess</id>
    <Node name="call" log="" type="com.obvelor.lisa.utils.ExecSubProcessNode" version="1" uid="1" think="0" useFilters="true" quiet="false" next="end">
        <Subprocess>{{LISA_TC_PATH}}/sub.tst</Subprocess>
        <onAbort>abort</onAbort>
        <Parameters><greeting>mars</greeting></Parameters>
        <SaveProps><save>copy</save></SaveProps>
    </Node>
</TestCase>
