<?xml version="1.0" ?>
<TestCase name="jms-exchange" version="5">
    <id>jms-exchange</id>
    <Node name="send" log="" type="com.obvelor.lisa.esb.jndi.GeneralJndiJmsStep" version="1" uid="1" think="0" useFilters="true" quiet="false" next="receive">
        <lisa.prefill.jndiFactories>org.apache.activemq.jndi.ActiveMQInitialContextFactory</lisa.prefill.jndiFactories>
        <jndiDataSourceName>ConnectionFactory</jndiDataSourceName>
        <pubDestination>dynamicQueues/orders</pubDestination>
        <sendMsgType>Text</sendMsgType>
        <sendMessage>hello queue</sendMessage>
        <onExNode>fail</onExNode>
    </Node>
    <Node name="receive" log="" type="com.obvelor.lisa.esb.jndi.GeneralJndiJmsStep" version="1" uid="2" think="0" useFilters="true" quiet="false" next="listen">
        <lisa.prefill.jndiFactories>org.apache.activemq.jndi.ActiveMQInitialContextFactory</lisa.prefill.jndiFactories>
        <jndiDataSourceName>ConnectionFactory</jndiDataSourceName>
        <pubEnabledType>false</pubEnabledType>
        <subEnabledType>true</subEnabledType>
        <autoExtractPayLoad>true</autoExtractPayLoad>
        <subDestination>dynamicQueues/orders</subDestination>
        <subTimeout>5000</subTimeout>
        <sendMsgType>Empty</sendMsgType>
        <onExNode>fail</onExNode>
    </Node>
    <Node name="listen" log="" type="com.obvelor.lisa.esb.jndi.GeneralJndiJmsStep" version="1" uid="3" think="0" useFilters="true" quiet="false" next="publish">
        <lisa.prefill.jndiFactories>org.apache.activemq.jndi.ActiveMQInitialContextFactory</lisa.prefill.jndiFactories>
        <jndiDataSourceName>ConnectionFactory</jndiDataSourceName>
        <pubEnabledType>false</pubEnabledType>
        <subEnabledType>true</subEnabledType>
        <subDestType>Topic - ASYNC</subDestType>
        <subDestination>dynamicTopics/news</subDestination>
        <sendMsgType>Empty</sendMsgType>
        <onExNode>fail</onExNode>
    </Node>
    <Node name="publish" log="" type="com.obvelor.lisa.esb.jndi.GeneralJndiJmsStep" version="1" uid="4" think="0" useFilters="true" quiet="false" next="consume">
        <lisa.prefill.jndiFactories>org.apache.activemq.jndi.ActiveMQInitialContextFactory</lisa.prefill.jndiFactories>
        <jndiDataSourceName>ConnectionFactory</jndiDataSourceName>
        <pubDestType>Topic</pubDestType>
        <pubDestination>dynamicTopics/news</pubDestination>
        <sendMsgType>Text</sendMsgType>
        <sendMessage>hello topic</sendMessage>
        <onExNode>fail</onExNode>
    </Node>
    <Node name="consume" log="" type="com.obvelor.lisa.jms.AsyncConsumerNode" version="1" uid="5" think="0" useFilters="true" quiet="false" next="end">
        <waitTimeOut>5000</waitTimeOut>
        <autoExtractPayLoad>true</autoExtractPayLoad>
        <onExNode>fail</onExNode>
    </Node>
</TestCase>
