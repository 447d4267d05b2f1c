package com.obvelor.lisa.dradis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.acl.utils.ExitTrap;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.dradis.client.ComplexFilterBean;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.dradis.client.ComponentEventsBean;
import com.obvelor.lisa.dradis.client.ComponentMetricsBean;
import com.obvelor.lisa.dradis.client.ComponentTypeEnum;
import com.obvelor.lisa.dradis.client.EventLogBeanEx;
import com.obvelor.lisa.dradis.client.EventTypeEnum;
import com.obvelor.lisa.dradis.client.MetricBeanEx;
import com.obvelor.lisa.dradis.client.RegistryBean;
import com.obvelor.lisa.dradis.client.RegistryEventsBean;
import com.obvelor.lisa.dradis.client.RegistryMetricsBean;
import com.obvelor.lisa.dradis.db.DbUtility;
import com.obvelor.lisa.dradis.db.QueryReceiver;
import com.obvelor.lisa.dradis.object.Component;
import com.obvelor.lisa.dradis.object.EventLog;
import com.obvelor.lisa.dradis.object.Metric;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.utils.DradisDateUtils;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.Test;

import sun.misc.Unsafe;

/**
 * The enterprise dashboard starts to its licence check; behind it, it stores the metadata, events and
 * metrics a registry sends in its own Derby store and gives them back.
 */
class DradisServerImplTest {

    private static final String REG = "Registry@localhost:2010";

    @Test
    void theStartEndsAtTheLicenceCheck() throws Exception {
        ServiceName primary = NetConstants.isPrimaryNameSet() ? NetConstants.getOurPrimaryName() : null;
        assertEquals(253, ExitTrap.status(() -> DradisServerImpl.main(new String[] { "--nowebserver" })));
        NetConstants.setOurPrimaryName(primary);
    }

    @Test
    void storesAndReturnsWhatARegistrySends() throws Exception {
        new Environment("EnterpriseDashboard", 15);
        String[][] props = { { "lisadb.dradis.poolName", "dradis" },
            { "lisadb.pool.dradis.url", "jdbc:derby:" + Files.createTempDirectory("dradis") + "/db;create=true" },
            { "lisadb.pool.dradis.user", "app" }, { "lisadb.pool.dradis.password", "app" },
            { "lisadb.pool.dradis.driverClass", "org.apache.derby.jdbc.EmbeddedDriver" } };
        for (String[] p : props)
            Environment.lisaProps.setProperty(p[0], p[1]);
        ConnectionPoolManager.refreshInstance();
        DbUtility.init();
        Flyway flyway = new Flyway();
        flyway.setDataSource(ConnectionPoolManager.getInstance().getDradisDataSource());
        flyway.setLocations("com/obvelor/lisa/dradis/resources/db/schema/derby");
        flyway.migrate();
        // the server object past its constructor's licence check
        Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        DradisServerImpl ds = (DradisServerImpl) ((Unsafe) f.get(null)).allocateInstance(DradisServerImpl.class);

        String now = DradisDateUtils.format(new Date());
        RegistryBean rb = new RegistryBean();
        describe(rb);
        List<ComponentBeanEx> none = Collections.emptyList();
        rb.setCoordinators(none);
        rb.setSimulators(none);
        rb.setVses(none);
        rb.setWorkstations(none);
        rb.setAgents(none);
        ds.processObject(rb);

        EventLogBeanEx elb = new EventLogBeanEx();
        elb.setRegistryName(REG);
        elb.setComponentName(REG);
        elb.setEventType("" + EventTypeEnum.START.getDatabaseValue());
        elb.setEventTime(now);
        ComponentEventsBean ceb = new ComponentEventsBean();
        describe(ceb);
        ceb.setEvents(Collections.singletonList(elb));
        RegistryEventsBean reb = new RegistryEventsBean();
        describe(reb);
        reb.setComponentEvents(Collections.singletonList(ceb));
        ds.processObject(reb);

        MetricBeanEx mb = new MetricBeanEx();
        mb.setRegistryName(REG);
        mb.setComponentName(REG);
        mb.setMetricClass("com.obvelor.lisa.coordinator.TestRegistryImpl.coordinators.maxInLastHour");
        mb.setMetricType("1");
        mb.setMetricValue("7");
        mb.setMetricTime(now);
        ComponentMetricsBean cmb = new ComponentMetricsBean();
        describe(cmb);
        cmb.setMetrics(Collections.singletonList(mb));
        RegistryMetricsBean rmb = new RegistryMetricsBean();
        describe(rmb);
        rmb.setComponentMetrics(Collections.singletonList(cmb));
        ds.processObject(rmb);

        Component reg = Component.getComponentByName(null, null, REG, null);
        assertEquals("tcp://localhost:2010/Registry", reg.getComponentUrl());
        ComplexFilterBean byReg = new ComplexFilterBean();
        byReg.setColumns("*");
        byReg.setWhereClause("WHERE comp_uuid = '" + reg.getComponentUuid() + "'");
        List<Map<String, Object>> rows = new ArrayList<>();
        QueryReceiver collect = rows::add;
        EventLog.select(null, byReg, collect);
        assertEquals(1, rows.size());
        assertEquals("" + EventTypeEnum.START.getDatabaseValue(), "" + rows.get(0).get("event_typ"));
        rows.clear();
        Metric.select(null, byReg, collect);
        assertEquals(1, rows.size());
        assertEquals("7", rows.get(0).get("metric_value"));
    }

    private static void describe(ComponentBeanEx cb) {
        cb.setRegistryName(REG);
        cb.setComponentName(REG);
        cb.setDisplayName(REG);
        cb.setComponentUrl("tcp://localhost:2010/Registry");
        cb.setComponentType("" + ComponentTypeEnum.REGISTRY.getDatabaseValue());
        cb.setHostName("localhost");
    }
}
