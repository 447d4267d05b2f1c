/*
 * Builds a ClassNode tree describing the MBeans on the platform MBean server and on any other
 * server known to MBeanServerFactory, and reads single attribute values from those servers.
 * getJMXRoot hands each server to addMBeanServer, which adds a node per MBean with children for
 * its attributes, operations and notifications. Both public methods work only when
 * VersionUtils.getMinorVersion() exceeds 4. They run their server calls with a new MegaClassLoader
 * set as the thread's context loader and restore the previous loader in a finally block.
 */
package com.obvelor.lisa.remote.utils;

import java.lang.management.ManagementFactory;
import java.util.Iterator;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class JMXUtils {
    public static ClassNode getJMXRoot() {
        ClassNode root =  new ClassNode();
        if (VersionUtils.getMinorVersion() > 4) {
            ClassLoader prev = Thread.currentThread().getContextClassLoader();
            try { 
                Thread.currentThread().setContextClassLoader(new MegaClassLoader());                
                MBeanServer defaultserver = ManagementFactory.getPlatformMBeanServer();
                addMBeanServer(root, defaultserver);
                
                // findMBeanServer(null) returns every registered server; the reference check below
                // skips the platform server so it is not added twice.
                Iterator i = MBeanServerFactory.findMBeanServer(null).iterator();
                while (i.hasNext()) {
                    MBeanServer server = (MBeanServer) i.next();
                    if (server != defaultserver) {
                        addMBeanServer(root, server);
                    }
                }
            } finally {
                Thread.currentThread().setContextClassLoader(prev);
            }
        }
        return root;
    }
    
    private static void addMBeanServer(ClassNode root, MBeanServer server) {
        // Servers without a default domain are labelled "Default".
        ClassNode serverNode = root.add(server.getDefaultDomain() != null ? server.getDefaultDomain() : "Default", 0);
        
        Iterator j = server.queryMBeans(null, null).iterator();
        while (j.hasNext()) {
            ObjectInstance mbean = (ObjectInstance) j.next();
            String name = mbean.getObjectName().toString();                    
            // Labels look like "a:type=b (x.Y)", the object name followed by the class name, and
            // are passed to addPath with ':' as the separator argument.
            ClassNode node = serverNode.addPath(name + " (" + mbean.getClassName() + ")", 0, ':');
            // A failure in this block is logged and only ends work on this MBean, leaving its node
            // in the tree without the description suffix.
            try {
                MBeanInfo mbinfo = server.getMBeanInfo(mbean.getObjectName());
                node.setName(node.getName() + " {" + mbinfo.getDescription() + "}");
                
                MBeanAttributeInfo[] attrs = mbinfo.getAttributes();
                for (int k = 0; k < attrs.length; k++) {
                    String attrType = attrs[k].getType();
                    ClassNode child = node.add("(" + attrs[k].getType() + ") " +
                                                    attrs[k].getName(), 1);
                    // Attributes whose type name contains CompositeData get a placeholder "Dummy"
                    // child.
                    if (attrType.contains("CompositeData")) {
                        child.add("Dummy", 0);
                    }
                }
                
                MBeanOperationInfo[] ops = mbinfo.getOperations();
                
                for (int k = 0; k < ops.length; k++) {
                    MBeanParameterInfo[] args = ops[k].getSignature();
                    StringBuffer sb = new StringBuffer();
                    sb.append("(").append(ops[k].getReturnType()).append(") ");
                    sb.append(ops[k].getName());
                    sb.append(" (");
                    // No separator follows the last parameter: types int and long give "(int,
                    // long)", and an operation with no parameters gives "()".
                    for (int l = 0; l < args.length; l++) {
                        sb.append(args[l].getType()).append((l < args.length - 1) ? ", " : "");
                    }
                    sb.append(")");
                    node.add(sb.toString(), 2);
                }
                
                MBeanNotificationInfo[] nots = mbinfo.getNotifications();
                for (int k = 0; k < nots.length; k++) {
                    String[] args = nots[k].getNotifTypes();
                    StringBuffer sb = new StringBuffer();
                    // Notifications have no return type, so "void" fills that slot and the
                    // notification types fill the parentheses.
                    sb.append("(").append("void").append(") ");
                    sb.append(nots[k].getName());
                    sb.append(" (");
                    for (int l = 0; l < args.length; l++) {
                        sb.append(args[l]).append((l < args.length - 1) ? ", " : "");
                    }
                    sb.append(")");
                    node.add(sb.toString(), 3);
                }
                
            } catch (Exception e) {
                Log.getLogger().warn("getJMXRoot: " + e);
            }
        }
    }
    
    /**
     * Returns null when the version check fails, when no server yields the attribute, or on an
     * exception outside the per-server lookups.
     */
    public static Object getAttributeValue(String mbeanServer, String mbeanName, String attributeName) {
        if (VersionUtils.getMinorVersion() > 4) {
            ClassLoader prev = Thread.currentThread().getContextClassLoader();
            try { 
                Thread.currentThread().setContextClassLoader(new MegaClassLoader());                
                MBeanServer defaultserver = ManagementFactory.getPlatformMBeanServer();
                try {
                    // The platform server is tried first whatever mbeanServer holds. Any exception
                    // here, including a malformed mbeanName, falls through to a search of servers
                    // whose default domain equals mbeanServer, or of every server when it is null.
                    return defaultserver.getAttribute(new ObjectName(mbeanName), attributeName);
                } catch (Exception ex) {
                    Iterator i = MBeanServerFactory.findMBeanServer(null).iterator();
                    while (i.hasNext()) {
                        MBeanServer server = (MBeanServer) i.next();
                        if ((mbeanServer == null) || mbeanServer.equals(server.getDefaultDomain())) {                        
                            try {
                                // Errors from a single server are ignored so the search moves on
                                // to the next match.
                                return server.getAttribute(new ObjectName(mbeanName), attributeName);
                            } catch (Exception ex1) {}
                        } 
                    }
                    return null;
                }
            } catch (Exception e) {
                Log.getLogger().warn("getAttributeValue " + mbeanName + "." + attributeName + ": " + (e.getCause() != null ? e.getCause() : e));                    
                return null;
            } finally {
                Thread.currentThread().setContextClassLoader(prev);
            }
        }
        return null;
    }
}
