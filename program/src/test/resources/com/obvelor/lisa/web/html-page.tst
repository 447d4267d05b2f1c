<?xml version="1.0" ?>
<TestCase name="html-page" version="5">
    <id>html-page</id>
    <Node name="page" log="" type="com.obvelor.lisa.test.URLTrans" version="1" uid="1" think="0" useFilters="true" quiet="false" next="end">
        <Filter type="com.obvelor.lisa.web.FilterParseWebProps">
            <valueToFilterKey></valueToFilterKey>
            <param>&lt;title&gt;{{title}}&lt;/title&gt;</param>
        </Filter>
        <CheckResult assertTrue="true" name="links work" log="" type="com.obvelor.lisa.web.AssertionLinkChecker">
            <then>fail</then>
        </CheckResult>
        <url>http://localhost:{{port}}/{{page}}</url>
        <onError>abort</onError>
    </Node>
</TestCase>
