<?xml version="1.0" ?>
<TestCase name="mobile-run" version="5">
    <id>mobile-run</id>
    <Node name="login" log="" type="com.obvelor.lisa.mobile.appium.WebElementNode" version="1" uid="1" think="0" useFilters="true" quiet="false" next="end">
        <CheckResult assertTrue="false" name="greeting shown" log="" type="com.obvelor.lisa.mobile.AssertScreenElementValue">
            <then>fail</then>
        </CheckResult>
        <AssetName><GenericMobileSessionAsset><platform>iOS</platform><target>simulator</target><version>8.1</version><app>Demo.app</app></GenericMobileSessionAsset></AssetName>
        <params>
            <Parameter><key>TapElement</key><value>path={{tap}}</value></Parameter>
            <Parameter><key>SendKeys</key><value>world</value></Parameter>
            <Parameter><key>AssertValue</key><value>path=xpath(//UIAApplication[1]/UIAWindow[1]/UIAStaticText[1]),value={{expected}}</value></Parameter>
        </params>
    </Node>
</TestCase>
