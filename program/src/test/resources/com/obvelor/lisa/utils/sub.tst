<?xml version="1.0" ?>
<TestCase name="sub" version="5">
    <id>sub</id>
    <Node name="say" log="" type="com.obvelor.lisa.test.TestNodeLogger" version="1" uid="1" think="0" useFilters="true" quiet="false" next="end">
        <Filter type="com.obvelor.lisa.test.FilterProperty2Property">
            <valueToFilterKey></valueToFilterKey>
            <fromProp>greeting</fromProp>
            <toProp>copy</toProp>
        </Filter>
        <log>Hello {{greeting}}</log>
    </Node>
</TestCase>
