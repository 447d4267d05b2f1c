/*
 * Writes one agent's identity, host, paths and version as a row of LISA_AGENT. If the insert fails
 * with a duplicate or unique-key error, it updates only that row's VERSION instead. The
 * one-argument entry point gets a connection from PersistManager, turns auto-commit off, runs the
 * two-argument form, then commits or rolls back and closes. The two-argument form leaves commit
 * and close to its caller.
 */
package com.obvelor.lisa.remote.persist;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AgentPersister {

   private static final String AGENT_INSERT = "insert into LISA_AGENT (AGENT_ID, AGENT_NAME, MACHINE, IP, WORKINGDIR, CLASSPATH, LIBPATH, MAINCLASS, VERSION, FLAGS) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
   private static final String AGENT_UPDATE = "update LISA_AGENT set VERSION = ? WHERE AGENT_ID = ?";
   
   /**
    * No error escapes this method; each one is logged. The closing debug message is logged even
    * after a failure or an early return because the connection could not be obtained.
    */
   static void persistAgentInfo(IAgentInfo info) {
      try {
         Log.getLogger().debug("Persisting " + info + "...");
         
         Connection c; 
         try { c = PersistManager.getSafeConnection(); c.setAutoCommit(false); }
         catch (SQLException e) { Log.getLogger().error("getConnection", e); return; }
         try {
            persistAgentInfo(c, info);
            c.commit();
         }
         catch (SQLException e) {
            Log.getLogger().error("persistAgentInfo " + info, e);
            c.rollback();
         }
         finally {
            c.close();
         }
      }
      catch (Exception e) {
         Log.getLogger().error("persistAgentInfo", e);
      }
      finally {
         Log.getLogger().debug("Agent Info persisted...");
      }
   }

   // caller has full reponsibility for resource control
   static void persistAgentInfo(Connection c, IAgentInfo info) throws SQLException {
      PreparedStatement ps = c.prepareStatement(AGENT_INSERT);
      
      int cnt = 1;
      ps.setLong(cnt++, info.getGuid());
      // Text values pass through StringUtils.truncate with a separate limit per column: 128, 256,
      // 32, 1024 or 1024 characters.
      ps.setString(cnt++, StringUtils.truncate(info.getName(), 128));
      ps.setString(cnt++, StringUtils.truncate(info.getMachine(), 256));
      ps.setString(cnt++, StringUtils.truncate(info.getIp(), 32));
      ps.setString(cnt++, StringUtils.truncate(info.getWorkingDir(), 256));
      ps.setString(cnt++, StringUtils.truncate(info.getClasspath(), 1024));
      ps.setString(cnt++, StringUtils.truncate(info.getLibpath(), 1024));
      ps.setString(cnt++, StringUtils.truncate(info.getMainClass(), 128));
      ps.setString(cnt++, StringUtils.truncate(info.getVersion(), 32));
      // FLAGS records the agent kind: 2 when the agent is a console, 1 otherwise.
      ps.setInt(cnt, (info.isConsole() ? 2 : 1));
      try { ps.executeUpdate(); }
      catch (SQLException se) {
         // if this was not duplicate info, forward exception
         if ((se.getMessage().toLowerCase().indexOf("duplicate") == -1) && (se.getMessage().toLowerCase().indexOf("unique") == -1)) {
            throw se;
         }
         else {
            // duplicate key: just update the version
            c.rollback();
            PreparedStatement ps2 = c.prepareStatement(AGENT_UPDATE);
            ps2.setString(1, info.getVersion());
            ps2.setLong(2, info.getGuid());
            try { ps2.executeUpdate(); }
            catch (SQLException ise) { c.rollback(); throw ise; }
            finally { ps2.close(); }
         }
      }
      finally {
         ps.close();
      }
   }

}
