<?xml version="1.0" ?>
<TestCase name="tibco-steps" version="5">
    <id>tibco-steps</id>
    <Node name="rv" log="" type="com.obvelor.lisa.esb.tibco.TibcoRVStep" version="1" uid="1" think="0" useFilters="true" quiet="false" next="ems">
        <tibRvConnMode>Java Client</tibRvConnMode>
        <pubDestination>ORDERS.new</pubDestination>
        <subEnabledType>true</subEnabledType>
        <subDestination>ORDERS.&gt;</subDestination>
        <subTimeout>5</subTimeout>
        <sendMsgType>Text</sendMsgType>
        <sendMessage>hello rv</sendMessage>
        <onExNode>fail</onExNode>
    </Node>
    <Node name="ems" log="" type="com.obvelor.lisa.esb.tibco.TibcoDirectJMSStep" version="1" uid="2" think="0" useFilters="true" quiet="false" next="end">
        <lisa.prefill.jndiServerURLs>tcp://localhost:7222</lisa.prefill.jndiServerURLs>
        <pubDestination>orders</pubDestination>
        <sendMsgType>Text</sendMsgType>
        <sendMessage>hello ems</sendMessage>
        <onExNode>fail</onExNode>
    </Node>
</TestCase>
