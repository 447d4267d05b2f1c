<?xml version="1.0" ?>
<TestCase name="mq-topic-send-exit" version="5">
    <id>mq-topic-send-exit</id>
    <Node name="topic" log="" type="com.obvelor.lisa.esb.ibm.IBMMQStep" version="1" uid="2" think="0" useFilters="true" quiet="false" next="end">
        <mqHost>127.0.0.1</mqHost>
        <mqPort>1</mqPort>
        <mqChannel>SYSTEM.DEF.SVRCONN</mqChannel>
        <mqSendExit>orders.TopicSendExit</mqSendExit>
        <pubDestType>Topic</pubDestType>
        <pubDestination>ORDERS</pubDestination>
        <sendMsgType>Text</sendMsgType>
        <sendMessage>hello mq</sendMessage>
        <onExNode>fail</onExNode>
    </Node>
</TestCase>
