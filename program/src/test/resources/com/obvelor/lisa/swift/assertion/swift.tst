<?xml version="1.0" ?>
<TestCase name="swift" version="5">
    <id>swift</id>
    <Node name="msg" log="" type="com.obvelor.lisa.test.TestNodeLogger" version="1" uid="1" think="0" useFilters="true" quiet="false" next="end">
        <CheckResult assertTrue="false" name="valid MT" log="" type="com.obvelor.lisa.swift.assertion.SwiftAssert">
            <then>fail</then>
            <swiftMessageType>MT</swiftMessageType>
            <swiftValidationLevel>false</swiftValidationLevel>
        </CheckResult>
        <log>{1:F01BANKBEBBAXXX0000000000}{2:I103BANKDEFFXXXXN}{4:
:20:REF123
:23B:CRED
:32A:230101EUR100,00
:50K:/12345
JOHN DOE
:59:/67890
JANE DOE
:71A:SHA
-}</log>
    </Node>
</TestCase>
