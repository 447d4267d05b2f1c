/*
 * Wraps either an agent's info or a raw address, port, type and client flag as one displayable
 * node. toString builds the label, and equals and hashCode let nodes serve as set or map keys. The
 * info constructor leaves the address null and the other leaves the info null, and the label,
 * equality and hash logic all branch on which one is set.
 */
package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.IAgentInfo;

import java.util.HashSet;
import java.util.Set;

public class FormattedNode
{
   private IAgentInfo m_info;
   private String     m_address;
   private int        m_port;
   private int        m_type;
   private boolean    m_client;
   /**
    * Starts empty and is handed out directly by getClientList, so callers fill it in place.
    */
   private Set        m_clientList             = new HashSet();

   public FormattedNode(IAgentInfo info)
   {
      m_info = info;
   }

   public FormattedNode(String address, int port, int type, boolean client)
   {
      m_address = address;
      m_port = port;
      m_type = type;
      m_client = client;
   }

   public IAgentInfo getInfo()
   {
      return m_info;
   }

   public String getAddress()
   {
      return m_address;
   }

   public int getType()
   {
      return m_type;
   }

   public int getPort()
   {
      return m_port;
   }

   public boolean isClient()
   {
      return m_client;
   }

   public Set getClientList()
   {
      return m_clientList;
   }

   @Override
   public String toString()
   {
      // Client nodes render as an empty label. Info nodes render as "[Console][name]" for a
      // console, otherwise as name, guid and pid in brackets, for example "[n][g][42]", with the
      // pid part dropped when it is -1.
      if (m_client)
         return "";
      else if (m_info == null)
         return m_address;
      else if (m_info.isConsole())
         return "[Console][" + m_info.getName() + "]";
      else
         return "[" + m_info.getName() + "][" + m_info.getGuid() + "]" + (m_info.getPid() != -1 ? "[" + m_info.getPid() + "]" : "");
   }

   /**
    * A node that wraps agent info is equal only when the infos are equal. An address node compares
    * addresses and the client flag, and compares ports too unless both are client nodes, so client
    * nodes on one address match whatever their port.
    */
   @Override
   public boolean equals(Object o)
   {
      if (o == this)
         return true;
      if (o == null)
         return false;

      if (o instanceof FormattedNode)
      {
         FormattedNode fn = (FormattedNode) o;
         if (m_info != null)
            return m_info.equals(fn.m_info);
         else if (m_address != null)
            return m_address.equals(fn.m_address) && (m_client == fn.m_client) && (m_client || (m_port == fn.m_port));
      }
      // Reached when o is not a FormattedNode, or when this node has neither info nor address, in
      // which case it equals only itself.
      return false;
   }

   @Override
   public int hashCode()
   {
      // The sum stays consistent with equals because each constructor sets at most one of info and
      // address. Client nodes on one address but different ports therefore get the same hash,
      // which equals requires since it treats them as equal.
      int hashCode = 0;
      if (m_info != null)
         hashCode += m_info.hashCode();
      if (m_address != null)
         hashCode += m_address.hashCode();
      return hashCode;
   }
}
