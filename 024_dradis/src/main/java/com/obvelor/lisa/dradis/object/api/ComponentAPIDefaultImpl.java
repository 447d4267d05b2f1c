/*
 * Finds single components by URL, name or UUID and builds time-windowed views of a registry's
 * components from the component table and the START/STOP event log. getTimestampedRegistryBean
 * loads the registry row, then uses up to three event-log queries to decide whether to flag it as
 * stopped during the window. It then hands the bean to
 * populateTimestampedRegistryBeanComponentLists, which applies a similar event test to each child
 * component and files the ones that pass into per-type lists plus a lab list.
 * getHistoricalRegistryBeansForExport visits every registry-type component, fetches its
 * event-joined rows through getComponentBeansWithTimestampByRegistryUuid and sorts them with
 * setRegistryBeanComponents.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.ComplexFilterBean;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.dradis.client.ComponentColumns;
import com.obvelor.lisa.dradis.client.ComponentTypeEnum;
import com.obvelor.lisa.dradis.client.EventLogBean;
import com.obvelor.lisa.dradis.client.EventLogColumns;
import com.obvelor.lisa.dradis.client.EventTypeEnum;
import com.obvelor.lisa.dradis.client.RegistryBean;
import com.obvelor.lisa.dradis.client.SimpleFilterBean;
import com.obvelor.lisa.dradis.client.TimestampedRegistryBean;
import com.obvelor.lisa.dradis.db.DbTypeConverter;
import com.obvelor.lisa.dradis.db.DbUtility;
import com.obvelor.lisa.dradis.db.QueryReceiver;
import com.obvelor.lisa.dradis.db.Tables;
import com.obvelor.lisa.dradis.object.Component;
import com.obvelor.lisa.dradis.object.ComponentObjectReceiver;
import com.obvelor.lisa.dradis.object.EventLog;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Every query is assembled as SQL text and run either through DbUtility or through the Component
 * constructor that takes a filter bean. The only field is the static logger, so instances hold no
 * per-call state.
 */
public class ComponentAPIDefaultImpl extends ObjectAPIImpl implements ComponentAPI
{
    /**
     * Also used inside the anonymous row receivers below, which log each component row at debug
     * level.
     */
    private static Logger log = Logger.getLogger(ComponentAPIDefaultImpl.class);

    @Override
    public String getTableName()
    {
        // Names the component table; the hand-written queries in this class also name
        // Tables.COMPONENT directly rather than calling this method.
        return Tables.COMPONENT;
    }

    @Override
    public Component getComponentByUrl(SecurityContext context, String url)
                  throws SecurityViolation, SQLException
    {
        ComplexFilterBean cfb = new ComplexFilterBean();
        cfb.setColumns("*");
        cfb.setWhereClause("WHERE LCASE(" + ComponentColumns.COMPONENT_URL.getDatabaseName() + ") =" + "'" + escapeSqlLiteral(url.toLowerCase()) + "'");
        // The Component is loaded from the filter. getTimestampedRegistryBean below tests
        // getComponentUuid() for null to detect that nothing matched, and callers of this method
        // can do the same.
        return new Component(null, cfb);
    }

    @Override
    public Component getComponentByName(SecurityContext context, String regUuid, String componentName, String labUuid)
                  throws SecurityViolation, SQLException
    {
        ComplexFilterBean cfb = new ComplexFilterBean();
        cfb.setColumns("*");
        // As with URLs, the name comparison ignores case on both sides, and a null componentName
        // throws NullPointerException here.
        String where = "WHERE LCASE(" + ComponentColumns.COMPONENT_NAME.getDatabaseName() + ") =" + "'" + escapeSqlLiteral(componentName.toLowerCase()) + "'";

        // Registry and lab scoping apply only when regUuid is given, so labUuid is ignored when
        // regUuid is null. With regUuid "r1" and labUuid null the clause becomes "... AND
        // <registry>='r1' AND <lab> is NULL". That matches only components outside any lab, not
        // components in every lab.
        if (regUuid != null)
        {
        	where += " AND " + ComponentColumns.REGISTRY_UUID.getDatabaseName() + "=" + "'" + escapeSqlLiteral(regUuid) +"'";
        	where += " AND " + ComponentColumns.LAB_UUID.getDatabaseName()
        			+ (labUuid != null ? "='" + escapeSqlLiteral(labUuid) + "'" : " is NULL");
        }

        cfb.setWhereClause(where);

        // Logs the finished clause with its escaped quotes, which is the text actually sent to the
        // database.
        log.debug("getComponentByName: where='" + where + "'");

        return new Component(null, cfb);
    }

    @Override
    public TimestampedRegistryBean getTimestampedRegistryBean(SecurityContext context, String uuid, long beginTime, long endTime)
            throws SecurityViolation, SQLException
    {
        // The begin and end arguments are epoch milliseconds; wrapping them in Timestamp only
        // makes the debug output readable.
        log.debug("getTimestampedRegistryBean: uuid='" + uuid + "'");
        log.debug("getTimestampedRegistryBean: begin time=" + (new Timestamp(beginTime)));
        log.debug("getTimestampedRegistryBean: end time=" + (new Timestamp(endTime)));

        // The UUID is escaped once and then reused by the component lookup and by all three
        // event-log queries.
        String escapedUuid = escapeSqlLiteral(uuid);

        // The window bounds are fixed here. toBean then copies the component's own properties into
        // this same bean.
        TimestampedRegistryBean trb = new TimestampedRegistryBean(beginTime, endTime);

        // get the properties from the component
        ComplexFilterBean cfb = new ComplexFilterBean();
        cfb.setColumns("*");
        // Looks the registry up by exact UUID. Unlike the URL and name lookups, this comparison is
        // case-sensitive.
        cfb.setWhereClause(" WHERE " + ComponentColumns.COMPONENT_UUID.getDatabaseName() + " = '" + escapedUuid + "'");

        Component comp = new Component(null, cfb);

        // An unknown UUID yields null rather than an empty bean, so callers must handle null.
        if ( comp.getComponentUuid() == null )
        {
            return null;
        }

        // The cast restores the TimestampedRegistryBean type on the value returned by toBean.
        trb = (TimestampedRegistryBean)comp.toBean(trb);

        // The following checks run in order and stop at the first one that decides the flag. Step
        // one asks whether any START or STOP event falls inside the inclusive window [begin, end].
        // Step two asks whether any falls before end. Step three finds the latest event before
        // begin.
        StringBuilder sql = new StringBuilder();

        // Check to see if the registry was stopped during the period (causes nothing to be reported)
        sql.append("SELECT count(*) ");
        sql.append("FROM " + Tables.EVENT_LOG + " ");
        sql.append("WHERE " + EventLogColumns.COMPONENT_UUID.getDatabaseName() + " = '" + escapedUuid + "' ");
        sql.append("AND ( " );
        sql.append(EventLogColumns.EVENT_TYPE.getDatabaseName() + " = " + EventTypeEnum.START.getDatabaseValue() + " " );
        sql.append("OR " + EventLogColumns.EVENT_TYPE.getDatabaseName() + " = " + EventTypeEnum.STOP.getDatabaseValue() + " ");
        sql.append(") ");
        sql.append("AND " + EventLogColumns.EVENT_TIME.getDatabaseName() + " >= " + DbTypeConverter.convertToDbSpecificTimestamp(beginTime) + " ");
        sql.append("AND " + EventLogColumns.EVENT_TIME.getDatabaseName() + " <= " + DbTypeConverter.convertToDbSpecificTimestamp(endTime));

        // A single START or STOP inside the window is enough to set the flag, whether the registry
        // went down or came up.
        if ( DbUtility.count(context, null, sql.toString()) > 0 )
        {
            // These values will not exist because the component was stopped during the period
            trb.setWasStoppedDuringPeriod(true);
        }
        else
        {
            // We need to know if the component was started or stopped before the end of the period
            sql = new StringBuilder();
            // This step runs only when step one found nothing inside [begin, end]. Any match here
            // must therefore lie strictly before begin.
            sql.append("SELECT count(*) ");
            sql.append("FROM " + Tables.EVENT_LOG + " ");
            sql.append("WHERE " + EventLogColumns.COMPONENT_UUID.getDatabaseName() + " = '" + escapedUuid + "' ");
            sql.append("AND ( " );
            sql.append(EventLogColumns.EVENT_TYPE.getDatabaseName() + " = " + EventTypeEnum.START.getDatabaseValue() + " " );
            sql.append("OR " + EventLogColumns.EVENT_TYPE.getDatabaseName() + " = " + EventTypeEnum.STOP.getDatabaseValue() + " ");
            sql.append(") ");
            sql.append("AND " + EventLogColumns.EVENT_TIME.getDatabaseName() + " < " + DbTypeConverter.convertToDbSpecificTimestamp(endTime));

            // A count of zero means there is no START or STOP event at all before end, so nothing
            // shows the registry running at any point in the window.
            if ( DbUtility.count(context, null, sql.toString()) == 0 )
            {
                // if the registry wasn't started before the end of the period, then it may have beeen stopped.
                trb.setWasStoppedDuringPeriod(true);
            }
            else
            {
                // Final check, see the last event prior to the beginning of the query window.
                sql = new StringBuilder();
                // Step three runs only when step two found events. Since step one ruled out the
                // window itself, those events all lie before begin, so this list is never empty
                // here.
                sql.append("SELECT * ");
                sql.append("FROM " + Tables.EVENT_LOG + " ");
                sql.append("WHERE " + EventLogColumns.COMPONENT_UUID.getDatabaseName() + " = '" + escapedUuid + "' ");
                sql.append("AND ( " );
                sql.append(EventLogColumns.EVENT_TYPE.getDatabaseName() + " = " + EventTypeEnum.START.getDatabaseValue() + " " );
                sql.append("OR " + EventLogColumns.EVENT_TYPE.getDatabaseName() + " = " + EventTypeEnum.STOP.getDatabaseValue() + " ");
                sql.append(") ");
                sql.append("AND " + EventLogColumns.EVENT_TIME.getDatabaseName() + " < " + DbTypeConverter.convertToDbSpecificTimestamp(beginTime));

                // Declared final so the anonymous receiver can add to it.
                final List<EventLogBean> elbeans = new ArrayList<EventLogBean>();

                // Every row is converted to an EventLogBean and kept. The receiver returns true on
                // each row.
                DbUtility.select(context, null, sql.toString(), new QueryReceiver()
                {
                    public boolean receive(Map<String, Object> row)
                    {
                        EventLog event = new EventLog();
                        event.fromMap(row);
                        elbeans.add(event.toBean());
                        return true;
                    }
                });

                // eventTime of 0 means no event has been taken yet. isStarted starts false, so an
                // empty list would count as "not running".
                long eventTime = 0;
                boolean isStarted = false;

                // Find the latest event prior to the beginning of the query window.
                for ( EventLogBean elb : elbeans )
                {
                    // The bean stores the event time as text, and this converts it back to
                    // milliseconds for comparison.
                    long ts = DbTypeConverter.toDatabaseTimestamp(elb.getEventTime()).getTime();

                    // Keeps only the newest event and ignores the order in which rows arrive. For
                    // example, with START at 200 read first and STOP at 100 read second, 200 >=
                    // 100 skips the STOP, leaving isStarted true. Equal timestamps keep whichever
                    // row came first.
                    if ( eventTime != 0 && eventTime >= ts )
                    {
                        continue;
                    }

                    eventTime = ts;
                    // The type is stored as text, so the START enum value is turned into a string
                    // before comparing.
                    isStarted = elb.getEventType().equals("" + EventTypeEnum.START.getDatabaseValue());
                }

                // The latest event before the window was a STOP, so the registry was down when the
                // window opened and stayed down, because step one found no later event.
                if ( ! isStarted )
                {
                    // this thing was stopped, but never started (got stopped before the window even started).
                    trb.setWasStoppedDuringPeriod(true);
                }
            }
        }

        // Child lists are filled whether or not the registry was flagged as stopped.
        populateTimestampedRegistryBeanComponentLists(context, trb);

        return trb;
    }

    /**
     * Fills the coordinator, simulator, VSE, workstation, agent and lab lists of trb with the
     * direct children of the registry whose UUID is in trb. A child is kept when it had a START or
     * STOP inside the window, or when its latest START or STOP before the window was a START. The
     * window is the inclusive range from trb's begin time to its end time.
     */
    private void populateTimestampedRegistryBeanComponentLists(SecurityContext context, TimestampedRegistryBean trb)
                 throws SecurityViolation, SQLException
    {
        log.debug("populateTimestampedRegistryBeanComponentLists: uuid='" + trb.getComponentUuid() + "'");
        log.debug("populateTimestampedRegistryBeanComponentLists: begin time=" + (new Timestamp(trb.getBeginTime())));
        log.debug("populateTimestampedRegistryBeanComponentLists: end time=" + (new Timestamp(trb.getEndTime())));

        StringBuilder sql = new StringBuilder();
        // The self-join looks up the lab's own component row to get its name as lab_name. Because
        // it is a LEFT JOIN, components with no lab, or with a lab row that is missing, still come
        // back with lab_name null.
        sql.append("SELECT c1.*, ");
        sql.append(" c2." + ComponentColumns.COMPONENT_NAME.getDatabaseName() + " as lab_name ");
        sql.append("FROM " + Tables.COMPONENT + " c1 ");
        sql.append("LEFT JOIN " + Tables.COMPONENT + " c2 ");
        sql.append("ON c1." + ComponentColumns.LAB_UUID.getDatabaseName() +
                " = c2." + ComponentColumns.COMPONENT_UUID.getDatabaseName() + " ");
        // Matches only components whose registry column equals this registry's UUID, so components
        // of subregistries are not included.
        sql.append("WHERE c1." + ComponentColumns.REGISTRY_UUID.getDatabaseName() + " = '" + trb.getComponentUuid() + "' ");
        // Rows whose type code is outside this list never reach the dispatch below.
        sql.append("AND c1." + ComponentColumns.COMPONENT_TYPE.getDatabaseName() + " in (0, 1, 2, 8, 17)");

        final List<ComponentBeanEx> cbeans = new ArrayList<ComponentBeanEx>();

        // count is the value DbUtility.select returns, and it is used only for the debug line
        // below.
        int count = DbUtility.select(context, null, sql.toString(), new QueryReceiver()
        {
            public boolean receive(Map<String, Object> row)
            {
                log.debug("component row: " + row);
                Component comp = new Component();
                comp.fromMap(row);
                ComponentBeanEx cbex = comp.toBeanEx();
                // lab_name is the alias defined in the SELECT above and is null when the join
                // found no lab.
                String lab = (String)row.get("lab_name");
                cbex.setLabName(lab);
                log.debug("lab='" + cbex.getLabName() + "'");
                cbeans.add(cbex);
                return true;
            }
        });

        log.debug("" + count + " components found.");

        // labs_map removes duplicate labs by name, but only among the labs added during this call.
        // Any entries already in trb's lab list are not entered into it.
        Map<String, ComponentBeanEx> labs_map = new HashMap<String, ComponentBeanEx>();
        List<ComponentBeanEx> labs = trb.getLabs();
        // Created lazily so that later calls append to the same list held by trb.
        if ( labs == null )
        {
            labs = new ArrayList<ComponentBeanEx>();
            trb.setLabs(labs);
        }

        // At this point, we have a list of ComponentBeanEx that contain the componenets in the registry.
        // It's important to understand that this is a list of functional components, not all
        // components (ie: databases and datasources were removed).  The components are not filtered
        // in any other way, so all components in this registry (and not a subregistry) should be included,
        // though the list is unordered.  At this point, we need to iterate this list, and create functional
        // lists from it.  There will be five types of components in it:  coords, sims, vses, ws, and agents.
        // initially, all of the lists will be empty until we start iterating.
        for ( ComponentBeanEx cb : cbeans )
        {
        	log.debug("component: " + cb.getComponentName());
        	log.debug("url: " + cb.getComponentUrl());
        	log.debug("uuid: " + cb.getComponentUuid());

        	// determine if the component was reported as running during the time period.  If we find that it was,
        	// then we add it to the type list.  If it is a Lab, then we add the lab to the labs list.

            sql = new StringBuilder();
            // Runs the same in-window test as step one of getTimestampedRegistryBean, once per
            // child component. It is one query per component, so a registry with n children costs
            // between n and 3n event queries.
            sql.append("SELECT count(*) ");
            sql.append("FROM " + Tables.EVENT_LOG + " ");
            sql.append("WHERE " + EventLogColumns.COMPONENT_UUID.getDatabaseName() + " = '" + cb.getComponentUuid() + "' ");
            sql.append("AND ( " );
            sql.append(EventLogColumns.EVENT_TYPE.getDatabaseName() + " = " + EventTypeEnum.START.getDatabaseValue() + " " );
            sql.append("OR " + EventLogColumns.EVENT_TYPE.getDatabaseName() + " = " + EventTypeEnum.STOP.getDatabaseValue() + " ");
            sql.append(") ");
            sql.append("AND " + EventLogColumns.EVENT_TIME.getDatabaseName() + " >= " + DbTypeConverter.convertToDbSpecificTimestamp(trb.getBeginTime()) + " ");
            sql.append("AND " + EventLogColumns.EVENT_TIME.getDatabaseName() + " <= " + DbTypeConverter.convertToDbSpecificTimestamp(trb.getEndTime()));

            // Any start, stop or restart inside the window qualifies the component without further
            // checks.
            if ( DbUtility.count(context, null, sql.toString()) > 0 )
            {
                // componenent was started, stopped, or restarted during the window.  Add component to functional type
            	//     list.
            	int compType = Integer.parseInt(cb.getComponentType());
            	if ( compType == ComponentTypeEnum.COORDINATOR.getDatabaseValue() )
            	{
            		// Each type list is created on first use and stored back into trb, so it stays
            		// null when no component of that type qualifies.
            		List<ComponentBeanEx> cbexs = trb.getCoordinators();
                    if ( cbexs == null )
                    {
                    	cbexs = new ArrayList<ComponentBeanEx>();
                    	trb.setCoordinators(cbexs);
                    }

                    cbexs.add(cb);

            		// Only the first component seen in a given lab creates a lab entry. The entry
            		// is a synthetic bean whose URL, name and display name are all the lab name.
            		// For example, two simulators and a coordinator in lab "L1" produce one lab
            		// entry.
            		if ( cb.getLabName() != null && labs_map.get(cb.getLabName()) == null )
            		{
                		ComponentBeanEx lab = new ComponentBeanEx();
                		lab.setComponentUrl(cb.getLabName());
                		lab.setComponentName(cb.getLabName());
                		lab.setDisplayName(cb.getLabName());
                		labs_map.put(cb.getLabName(), lab);
                		labs.add(lab);
            		}
            	}
            	else if ( compType == ComponentTypeEnum.SIMULATOR.getDatabaseValue() )
            	{
            		// Simulators follow the same steps as coordinators: the list is created on
            		// demand, the component is appended, and its lab is registered once.
            		List<ComponentBeanEx> cbexs = trb.getSimulators();
                    if ( cbexs == null )
                    {
                    	cbexs = new ArrayList<ComponentBeanEx>();
                    	trb.setSimulators(cbexs);
                    }

                    cbexs.add(cb);

            		if ( cb.getLabName() != null && labs_map.get(cb.getLabName()) == null )
            		{
                		ComponentBeanEx lab = new ComponentBeanEx();
                		lab.setComponentUrl(cb.getLabName());
                		lab.setComponentName(cb.getLabName());
                		lab.setDisplayName(cb.getLabName());
                		labs_map.put(cb.getLabName(), lab);
                		labs.add(lab);
            		}
            	}
            	else if ( compType == ComponentTypeEnum.VSE.getDatabaseValue() )
            	{
            		// VSEs follow the same steps, including lab registration.
            		List<ComponentBeanEx> cbexs = trb.getVses();
                    if ( cbexs == null )
                    {
                    	cbexs = new ArrayList<ComponentBeanEx>();
                    	trb.setVses(cbexs);
                    }

                    cbexs.add(cb);

            		if ( cb.getLabName() != null && labs_map.get(cb.getLabName()) == null )
            		{
                		ComponentBeanEx lab = new ComponentBeanEx();
                		lab.setComponentUrl(cb.getLabName());
                		lab.setComponentName(cb.getLabName());
                		lab.setDisplayName(cb.getLabName());
                		labs_map.put(cb.getLabName(), lab);
                		labs.add(lab);
            		}
            	}
            	else if ( compType == ComponentTypeEnum.WORKSTATION.getDatabaseValue() )
            	{
            		// Workstations are listed but do not contribute a lab entry, even when their
            		// row has a lab name.
            		List<ComponentBeanEx> cbexs = trb.getWorkstations();
                    if ( cbexs == null )
                    {
                    	cbexs = new ArrayList<ComponentBeanEx>();
                    	trb.setWorkstations(cbexs);
                    }

                    cbexs.add(cb);
            	}
            	else if ( compType == ComponentTypeEnum.AGENT.getDatabaseValue() )
            	{
            		// Agents likewise add no lab entry.
            		List<ComponentBeanEx> cbexs = trb.getAgents();
                    if ( cbexs == null )
                    {
                    	cbexs = new ArrayList<ComponentBeanEx>();
                    	trb.setAgents(cbexs);
                    }

                    cbexs.add(cb);
            	}
            }
            else
            {
                // We need to know if a component of the registry was started before the end of the
                // period.  If not, then the data is unreliable
                sql = new StringBuilder();
                // Reached only when nothing happened inside the window, so any match here lies
                // before begin.
                sql.append("SELECT count(*) ");
                sql.append("FROM " + Tables.EVENT_LOG + " ");
                sql.append("WHERE " + EventLogColumns.COMPONENT_UUID.getDatabaseName() + " = '" + cb.getComponentUuid() + "' ");
                sql.append("AND ( " );
                sql.append(EventLogColumns.EVENT_TYPE.getDatabaseName() + " = " + EventTypeEnum.START.getDatabaseValue() + " " );
                sql.append("OR " + EventLogColumns.EVENT_TYPE.getDatabaseName() + " = " + EventTypeEnum.STOP.getDatabaseValue() + " ");
                sql.append(") ");
                sql.append("AND " + EventLogColumns.EVENT_TIME.getDatabaseName() + " < " + DbTypeConverter.convertToDbSpecificTimestamp(trb.getEndTime()));

                if ( DbUtility.count(context, null, sql.toString()) == 0 )
                {
                    // no start or stop event before the end of the query window, so the data is
                	//   unreliable and we must ignore it.
                	continue;
                }

                // Final check, see the last event prior to the beginning of the query window.
                sql = new StringBuilder();
                // The component has history before begin. Its latest START or STOP there decides
                // whether it was running when the window opened.
                sql.append("SELECT * ");
                sql.append("FROM " + Tables.EVENT_LOG + " ");
                sql.append("WHERE " + EventLogColumns.COMPONENT_UUID.getDatabaseName() + " = '" + cb.getComponentUuid() + "' ");
                sql.append("AND ( " );
                sql.append(EventLogColumns.EVENT_TYPE.getDatabaseName() + " = " + EventTypeEnum.START.getDatabaseValue() + " " );
                sql.append("OR " + EventLogColumns.EVENT_TYPE.getDatabaseName() + " = " + EventTypeEnum.STOP.getDatabaseValue() + " ");
                sql.append(") ");
                sql.append("AND " + EventLogColumns.EVENT_TIME.getDatabaseName() + " < " + DbTypeConverter.convertToDbSpecificTimestamp(trb.getBeginTime()));

                // Declared final so the anonymous receiver below can add to it.
                final List<EventLogBean> elbeans = new ArrayList<EventLogBean>();

                DbUtility.select(context, null, sql.toString(), new QueryReceiver()
                {
                    public boolean receive(Map<String, Object> row)
                    {
                        EventLog event = new EventLog();
                        event.fromMap(row);
                        elbeans.add(event.toBean());
                        return true;
                    }
                });

                // Selects the latest event exactly as getTimestampedRegistryBean does: newest
                // timestamp wins, and the first row wins on ties.
                long eventTime = 0;
                boolean isStarted = false;

                // Find the latest event prior to the beginning of the query window.
                for ( EventLogBean elb : elbeans )
                {
                    // Converts the stored event-time text back to milliseconds for the comparison.
                    long ts = DbTypeConverter.toDatabaseTimestamp(elb.getEventTime()).getTime();

                    if ( eventTime != 0 && eventTime >= ts )
                    {
                        continue;
                    }

                    eventTime = ts;
                    isStarted = elb.getEventType().equals("" + EventTypeEnum.START.getDatabaseValue());
                }

                if ( ! isStarted )
                {
                    // this thing was stopped, but never started because the event log was probably purged.
                	// component is untracked and don't exist as far as we're concerned.  It will not be
                	// added to any functional type list.
                	continue;
                }

                // the component was running when the window began; add it to its functional type list.
                int compType = Integer.parseInt(cb.getComponentType());
            	// This dispatch matches the in-window branch exactly, so a change to one branch
            	// generally needs the same change in the other.
            	if ( compType == ComponentTypeEnum.COORDINATOR.getDatabaseValue() )
            	{
            		List<ComponentBeanEx> cbexs = trb.getCoordinators();
                    if ( cbexs == null )
                    {
                    	cbexs = new ArrayList<ComponentBeanEx>();
                    	trb.setCoordinators(cbexs);
                    }

                    cbexs.add(cb);

            		// Components with no lab name add no lab, as in the branch for in-window
            		// activity.
            		if ( cb.getLabName() != null && labs_map.get(cb.getLabName()) == null )
            		{
                		ComponentBeanEx lab = new ComponentBeanEx();
                		lab.setComponentUrl(cb.getLabName());
                		lab.setComponentName(cb.getLabName());
                		lab.setDisplayName(cb.getLabName());
                		labs_map.put(cb.getLabName(), lab);
                		labs.add(lab);
            		}
            	}
            	else if ( compType == ComponentTypeEnum.SIMULATOR.getDatabaseValue() )
            	{
            		// Same lazy list creation and one-time lab registration as above.
            		List<ComponentBeanEx> cbexs = trb.getSimulators();
                    if ( cbexs == null )
                    {
                    	cbexs = new ArrayList<ComponentBeanEx>();
                    	trb.setSimulators(cbexs);
                    }

                    cbexs.add(cb);

            		if ( cb.getLabName() != null && labs_map.get(cb.getLabName()) == null )
            		{
                		ComponentBeanEx lab = new ComponentBeanEx();
                		lab.setComponentUrl(cb.getLabName());
                		lab.setComponentName(cb.getLabName());
                		lab.setDisplayName(cb.getLabName());
                		labs_map.put(cb.getLabName(), lab);
                		labs.add(lab);
            		}
            	}
            	else if ( compType == ComponentTypeEnum.VSE.getDatabaseValue() )
            	{
            		// Same steps for VSEs.
            		List<ComponentBeanEx> cbexs = trb.getVses();
                    if ( cbexs == null )
                    {
                    	cbexs = new ArrayList<ComponentBeanEx>();
                    	trb.setVses(cbexs);
                    }

                    cbexs.add(cb);

            		if ( cb.getLabName() != null && labs_map.get(cb.getLabName()) == null )
            		{
                		ComponentBeanEx lab = new ComponentBeanEx();
                		lab.setComponentUrl(cb.getLabName());
                		lab.setComponentName(cb.getLabName());
                		lab.setDisplayName(cb.getLabName());
                		labs_map.put(cb.getLabName(), lab);
                		labs.add(lab);
            		}
            	}
            	else if ( compType == ComponentTypeEnum.WORKSTATION.getDatabaseValue() )
            	{
            		// Workstations again add no lab entry.
            		List<ComponentBeanEx> cbexs = trb.getWorkstations();
                    if ( cbexs == null )
                    {
                    	cbexs = new ArrayList<ComponentBeanEx>();
                    	trb.setWorkstations(cbexs);
                    }

                    cbexs.add(cb);
            	}
            	else if ( compType == ComponentTypeEnum.AGENT.getDatabaseValue() )
            	{
            		// Agents again add no lab entry.
            		List<ComponentBeanEx> cbexs = trb.getAgents();
                    if ( cbexs == null )
                    {
                    	cbexs = new ArrayList<ComponentBeanEx>();
                    	trb.setAgents(cbexs);
                    }

                    cbexs.add(cb);
            	}
       	    }
        }
    }

    /**
     * Returns one RegistryBean per component whose type column holds the REGISTRY value, each with
     * its child lists filled from events in [beginTS, endTS]. A zero for either bound disables the
     * time filter.
     */
    @Override
    public List<RegistryBean> getHistoricalRegistryBeansForExport(SecurityContext context, final long beginTS, final long endTS)
                  throws SecurityViolation, SQLException {

        // Declared final so the receiver can append each finished registry to it.
        final List<RegistryBean> registries = new ArrayList<RegistryBean>();
        SimpleFilterBean sfb = new SimpleFilterBean();
        sfb.setColumns("*");
        sfb.setFilterColumn(ComponentColumns.COMPONENT_TYPE.getDatabaseName());
        // The filter value is compared as text, so the enum's integer is turned into a string.
        sfb.setFilterValue("" + ComponentTypeEnum.REGISTRY.getDatabaseValue());

        // The receiver runs once for each registry row, and each call makes its own database
        // query.
        Component.select(context, sfb, new ComponentObjectReceiver() {
            public boolean receive(Component comp)
            {
            	RegistryBean rb = new RegistryBean();
                // toBean copies the registry component's properties into the new RegistryBean, and
                // the returned bean replaces rb.
                rb = comp.toBean(rb);

                // A failure while loading one registry's children is logged and swallowed. The
                // registry is still added below with whatever lists were filled, and the remaining
                // registries are still processed.
                try {
                    List<ComponentBeanEx> componentBeanExs =
                            getComponentBeansWithTimestampByRegistryUuid(context, rb.getComponentUuid(), beginTS, endTS);
                    setRegistryBeanComponents(context, rb, componentBeanExs, beginTS, endTS);
                } catch (SecurityViolation sv) {
                    log.error("Error executing get components for a given registry uuid and timestamp.", sv);
                } catch (SQLException sqle) {
                    log.error("Error executing get components for a given registry uuid and timestamp.", sqle);
                }

                // Added whether or not the children loaded.
                registries.add(rb);
                return true;
            }
        });
        return registries;
    }

    /**
     * Sorts already-loaded component beans into the registry bean's type lists and replaces its
     * lab list. Unlike populateTimestampedRegistryBeanComponentLists, it does no null checks, so
     * the getters must already return lists. A component that appears several times in
     * componentBeanExs, once per running interval, is added that many times.
     */
    private void setRegistryBeanComponents(SecurityContext context, RegistryBean registryBean, List<ComponentBeanEx> componentBeanExs,long beginTS, long endTS)
          throws SecurityViolation, SQLException {

        // Lab entries are removed as duplicates by name, and only coordinators, simulators and
        // VSEs register labs.
        Map<String, ComponentBeanEx> labs_map = new HashMap<String, ComponentBeanEx>();
        for (ComponentBeanEx componentBeanEx : componentBeanExs){
            // The type is stored as text, and a non-numeric value throws NumberFormatException.
            // Types outside the five handled here are skipped.
            int compType = Integer.parseInt(componentBeanEx.getComponentType());
            if (compType ==  ComponentTypeEnum.COORDINATOR.getDatabaseValue()){
                registryBean.getCoordinators().add(componentBeanEx);

                if ( componentBeanEx.getLabName() != null && labs_map.get(componentBeanEx.getLabName()) == null )
        		{
                    // The synthetic lab bean uses the lab name for its URL, name and display name,
                    // the same shape as in populateTimestampedRegistryBeanComponentLists.
                    ComponentBeanEx cb = new ComponentBeanEx();
                    cb.setComponentUrl(componentBeanEx.getLabName());
                    cb.setComponentName(componentBeanEx.getLabName());
                    cb.setDisplayName(componentBeanEx.getLabName());
        			labs_map.put(componentBeanEx.getLabName(), cb);
        		}
            }
            else if (compType == ComponentTypeEnum.SIMULATOR.getDatabaseValue()){
                registryBean.getSimulators().add(componentBeanEx);

                if ( componentBeanEx.getLabName() != null && labs_map.get(componentBeanEx.getLabName()) == null )
        		{
                    ComponentBeanEx cb = new ComponentBeanEx();
                    cb.setComponentUrl(componentBeanEx.getLabName());
                    cb.setComponentName(componentBeanEx.getLabName());
                    cb.setDisplayName(componentBeanEx.getLabName());
        			labs_map.put(componentBeanEx.getLabName(), cb);
        		}

            }
            else if (compType == ComponentTypeEnum.VSE.getDatabaseValue()){
                registryBean.getVses().add(componentBeanEx);

                if ( componentBeanEx.getLabName() != null && labs_map.get(componentBeanEx.getLabName()) == null )
        		{
                    ComponentBeanEx cb = new ComponentBeanEx();
                    cb.setComponentUrl(componentBeanEx.getLabName());
                    cb.setComponentName(componentBeanEx.getLabName());
                    cb.setDisplayName(componentBeanEx.getLabName());
        			labs_map.put(componentBeanEx.getLabName(), cb);
        		}

            }

            else if (compType == ComponentTypeEnum.WORKSTATION.getDatabaseValue()){
                // Workstations and agents are listed without registering a lab.
                registryBean.getWorkstations().add(componentBeanEx);
            }
            else if (compType == ComponentTypeEnum.AGENT.getDatabaseValue()){
                registryBean.getAgents().add(componentBeanEx);
            }
        }

        // The labs are copied out of a HashMap, so their order follows the map's iteration rather
        // than the order in which they were first seen.
        List<ComponentBeanEx> labs = new ArrayList<ComponentBeanEx>();
        for ( ComponentBeanEx cb : labs_map.values() )
        {
            labs.add(cb);
        }

        // Overwrites any lab list already on the bean.
        registryBean.setLabs(labs);

    }

    /**
     * Returns one bean per running interval for each component with events in the registry, merged
     * from event-log rows. Each bean carries the lab name of the lab recorded on the event row,
     * not necessarily the component's current lab.
     */
    private List<ComponentBeanEx> getComponentBeansWithTimestampByRegistryUuid(SecurityContext context, final String regUuid, final long beginTS, final long endTS) throws SecurityViolation, SQLException {
        // Both bounds are turned into database-specific timestamp literals up front, even when the
        // window clause below is not added.
        String beginTimestamp = DbTypeConverter.convertToDbSpecificTimestamp(beginTS);
        String endTimestamp = DbTypeConverter.convertToDbSpecificTimestamp(endTS);

        // Each event row is joined to its component (c1) and to the lab component named on the
        // event (c2). The result is one row per event carrying the component columns, the event
        // type and time, the lab name and the lab's registry. DISTINCT removes rows that are
        // identical in every selected column.
        String sql = "SELECT DISTINCT c1.*, c2." + ComponentColumns.COMPONENT_NAME.getDatabaseName() + " as lab_name, " +
                "c2." + ComponentColumns.REGISTRY_UUID.getDatabaseName() + " as lab_parent_uuid" +
                ", evt." + EventLogColumns.EVENT_TYPE.getDatabaseName() +
                ", evt." + EventLogColumns.EVENT_TIME.getDatabaseName() +
                " FROM " + Tables.EVENT_LOG + " evt" +
                " JOIN " + Tables.COMPONENT + " c1 ON c1." +  ComponentColumns.COMPONENT_UUID.getDatabaseName() + " = evt." +
                    EventLogColumns.COMPONENT_UUID.getDatabaseName() +
                " LEFT OUTER JOIN " + Tables.COMPONENT + " c2 ON c2." + ComponentColumns.COMPONENT_UUID.getDatabaseName() +
                    " = evt." + EventLogColumns.LAB_UUID.getDatabaseName();

        // Events are chosen by the registry recorded on the event, not by the component's current
        // registry column.
        String whereClause = " WHERE evt." + EventLogColumns.REGISTRY_UUID.getDatabaseName() + " = " + "'" + regUuid + "'";
        whereClause += " AND evt." + EventLogColumns.EVENT_TYPE.getDatabaseName() + " != " + EventTypeEnum.RELATIONSHIP.getDatabaseValue();
        // we do not look for relationships within period
        if (beginTS != 0 && endTS != 0) {
            // Both bounds are inclusive. For example, with begin 1000 and end 2000, a START at
            // exactly 2000 is included but a STOP at 999 is not.
            whereClause += " AND (" +
                "   (evt." + EventLogColumns.EVENT_TYPE.getDatabaseName() + " = " + EventTypeEnum.START.getDatabaseValue() +
                " AND evt." + EventLogColumns.EVENT_TIME.getDatabaseName() + " >= " + beginTimestamp +
                " AND evt." + EventLogColumns.EVENT_TIME.getDatabaseName() + " <= " + endTimestamp + ")" +
                " OR (evt." + EventLogColumns.EVENT_TYPE.getDatabaseName() + " = " + EventTypeEnum.STOP.getDatabaseValue() +
                " AND evt." + EventLogColumns.EVENT_TIME.getDatabaseName() + " >= " + beginTimestamp +
                " AND evt." + EventLogColumns.EVENT_TIME.getDatabaseName() + " <= " + endTimestamp + ")" +
                " OR (evt." + EventLogColumns.EVENT_TYPE.getDatabaseName() + " = " + EventTypeEnum.RELATIONSHIP.getDatabaseValue() +
                " AND evt." + EventLogColumns.EVENT_TIME.getDatabaseName() + " >= " + beginTimestamp +
                " AND evt." + EventLogColumns.EVENT_TIME.getDatabaseName() + " <= " + endTimestamp +  ")" + ")";
        }
        sql += whereClause;
        // This ordering is required by the receiver, which merges a row only with the bean added
        // just before it. It therefore relies on each component's events arriving together and in
        // time order.
        sql += " ORDER BY c1." + ComponentColumns.COMPONENT_UUID.getDatabaseName() + ", evt." + EventLogColumns.EVENT_TIME.getDatabaseName();

        log.debug("getComponentBeansByRegistryUuid, the query is " + sql);
        final List<ComponentBeanEx> componentBeanExs = new ArrayList<ComponentBeanEx>();

        try
        {
            // This select overload takes the SQL directly, without the extra null argument used
            // elsewhere in this class.
            DbUtility.select(context, sql, new QueryReceiver() {
                public boolean receive(Map<String, Object> row)
                {
                    // The same row is read twice, once as a component and once as an event, since
                    // it holds both sets of columns.
                    Component component = new Component();
                    component.fromMap(row);
                    ComponentBeanEx beanEx = component.toBeanEx();

                    EventLog eventLog = new EventLog();
                    eventLog.fromMap(row);
                    EventLogBean eventBean = eventLog.toBean();

                    // Only the most recently added bean is a merge candidate; earlier beans are
                    // never revisited.
                    ComponentBeanEx savedBeanEx = componentBeanExs.size() > 0 ? componentBeanExs.get(componentBeanExs.size() - 1) : null;

                    // The lab name comes from the join alias and becomes null when no lab matched.
                    beanEx.setLabName(DbTypeConverter.getRowStringValue(row, "lab_name"));

                    // find last Start and End time and populate beanEx
                    if (Integer.parseInt(eventBean.getEventType()) == EventTypeEnum.START.getDatabaseValue())
                    {
                        beanEx.setLastStartTime(eventBean.getEventTime());
                        beanEx.setLastEndTime("");
                    }
                    else if (Integer.parseInt(eventBean.getEventType()) == EventTypeEnum.STOP.getDatabaseValue())
                    {
                        beanEx.setLastEndTime(eventBean.getEventTime());
                        beanEx.setLastStartTime("");
                    }

                    // A START always opens a new bean, and so does a STOP whose predecessor holds
                    // no start. A STOP following a bean that has a start closes that bean instead.
                    // For example, START t1, STOP t2, START t3 gives [t1–t2] and [t3–""]. START
                    // t1, STOP t2, STOP t4 gives [t1–t4], because the second STOP overwrites the
                    // end.
                    if (savedBeanEx != null && savedBeanEx.getComponentUuid().equals(beanEx.getComponentUuid()))
                    {
                        if (beanEx.getLastEndTime().isEmpty() || savedBeanEx.getLastStartTime().isEmpty())
                        {
                            componentBeanExs.add(beanEx);
                        } else {
                            savedBeanEx.setLastEndTime(beanEx.getLastEndTime());
                        }
                    } else {
                        componentBeanExs.add(beanEx);
                    }
                    return true;
                }
            });
            // Logged only after every row has been received without an exception.
            log.debug("Get components for a given registry uuid and timestamp query executed successfully");
        }
        catch (SecurityViolation sv)
        {
            // The exception is logged and rethrown. getHistoricalRegistryBeansForExport catches it
            // again and logs it a second time.
            log.error("Error executing get components for a given registry uuid and timestamp.", sv);
            throw sv;
        }
        catch (SQLException sqle)
        {
            log.error("Error executing get components for a given registry uuid and timestamp.", sqle);
            throw sqle;
        }

        // The order follows the query: grouped by component UUID, and within each component by
        // interval start.
        return componentBeanExs;
    }

    // Doubles single quotes so a value can be embedded in a quoted SQL literal; null stays null.
    private static String escapeSqlLiteral(String value)
    {
        // For example, it's becomes it''s, so the literal 'it''s' matches a stored value of it's.
        return value == null ? null : value.replace("'", "''");
    }

}
