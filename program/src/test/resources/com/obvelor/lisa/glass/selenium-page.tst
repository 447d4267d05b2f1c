<?xml version="1.0" ?>
<TestCase name="selenium-page" version="5">
    <id>selenium-page</id>
    <Node name="page" log="" type="com.obvelor.lisa.glass.SeleniumScriptTestNode" version="1" uid="1" think="0" useFilters="true" quiet="false" next="missing">
        <onStepFail>abort</onStepFail>
        <json>{"type": "script", "seleniumVersion": "2", "formatVersion": 2, "steps": [
            {"type": "get", "url": "{{pageUrl}}"},
            {"type": "setElementText", "locator": {"type": "id", "value": "name"}, "text": "Ann"},
            {"type": "clickElement", "locator": {"type": "css selector", "value": "#go"}},
            {"type": "assertText", "locator": {"type": "id", "value": "out"}, "text": "Hello Ann"}
        ]}</json>
    </Node>
    <Node name="missing" log="" type="com.obvelor.lisa.glass.SeleniumScriptTestNode" version="1" uid="2" think="0" useFilters="true" quiet="false" next="end">
        <onStepFail>fail</onStepFail>
        <json>{"type": "script", "seleniumVersion": "2", "formatVersion": 2, "steps": [
            {"type": "clickElement", "locator": {"type": "id", "value": "absent"}}
        ]}</json>
    </Node>
</TestCase>
