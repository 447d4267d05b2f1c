/*
 * Keeps a ParameterList in one of two modes. In runtime mode it holds the live list directly. In
 * storage mode it holds zlib-compressed XML, which getParameterList decodes on demand and caches
 * behind a soft reference so the garbage collector can drop the decoded copy. prepareForStorage
 * moves a carrier from runtime mode to storage mode, and replaceContent writes into whichever mode
 * is active. Java serialization writes the decoded list after the default fields and rebuilds the
 * content through replaceContent on read.
 */
package com.obvelor.lisa.vse.stateful.model;

import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.UniqueKeysParameterList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.Arrays;

/**
 * Holds a ParameterList either live for runtime use or as zlib-compressed XML for storage.
 */
final class PLCarrier implements Serializable
{
   /**
    * Shared empty-list bytes reused by storage carriers; getMemoryUsed compares against this array
    * by reference.
    */
   private static final byte[] EMPTY_PARAMETER_LIST = StrUtil.compressZlib(Streamer.toXML(new ParameterList(true)));
   private static final byte[] EMPTY_UNIQUE_PARAMETER_LIST = StrUtil.compressZlib(Streamer.toXML(new UniqueKeysParameterList()));
   
   private byte[] compressed;

   private transient SoftReference<ParameterList> ref;

   private transient ParameterList runtime;

   PLCarrier(boolean forRuntime) { this(forRuntime, false); }
   
   PLCarrier(boolean forRuntime, boolean generateUniqueKeys)
   {
      super();
      // Runtime mode leaves compressed null; storage mode starts from the shared empty bytes
      // matching the unique-keys flag.
      compressed = forRuntime ? null : generateUniqueKeys ? EMPTY_UNIQUE_PARAMETER_LIST : EMPTY_PARAMETER_LIST;
      ref = null;
      runtime = forRuntime ? (generateUniqueKeys ? new UniqueKeysParameterList() : new ParameterList(true)) : null;
   }

   boolean isRuntime()
   {
      return runtime != null;
   }

   ParameterList getParameterList()
   {
      // When ref is set it takes precedence over runtime; a cleared soft reference yields null and
      // forces a fresh decode.
      ParameterList result = ref == null ? runtime : ref.get();
      if (result == null)
      {
         String plXML = null;
         try
         {
            if(compressed!=null)
            {
               plXML = StrUtil.decompressZlib(compressed, "UTF-8");
            }
         }
         catch(UnsupportedEncodingException ueex)
         {
            // fall back to decompression with the default encoding
            if(compressed!=null)
            {
               plXML = StrUtil.decompressZlib(compressed);
            }
         }
         result = (ParameterList)Streamer.fromXML(plXML);
         // Caches the decoded list softly, so repeated calls skip decompression until the garbage
         // collector clears it.
         ref = new SoftReference<ParameterList>(result);
      }
      return result;
   }

   private void writeObject(ObjectOutputStream out) throws IOException
   {
      out.defaultWriteObject();
      // The decoded list follows the default fields in the stream, so readObject must read them in
      // the same order.
      ParameterList param = getParameterList();
      out.writeObject(param);
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      in.defaultReadObject();
      ParameterList plist = (ParameterList)in.readObject();
      // runtime is transient and therefore null here, so replaceContent always rebuilds storage
      // mode with freshly compressed bytes.
      replaceContent(plist);
   }

   /**
    * Leaves the fields at their defaults when the stream carries no data for this class.
    */
   private void readObjectNoData() throws ObjectStreamException
   {
   }

   void prepareForStorage()
   {
      if (runtime != null)
      {
         ParameterList placeHolder = runtime;
         // runtime must be cleared first so replaceContent takes the compressing branch instead of
         // just swapping the live list.
         runtime = null;
         replaceContent(placeHolder);
      }
   }

   void replaceContent(ParameterList parameterList)
   {
      if (runtime == null)
      {
         // Null or empty input always reuses the plain empty constant, even for a unique-keys
         // carrier, so no new array is built.
         if (parameterList == null || parameterList.size() == 0)
         {
            compressed = EMPTY_PARAMETER_LIST;
         }
         else
         {
            String plXML = Streamer.toXML(parameterList);
            try
            {
               compressed = StrUtil.compressZlib(plXML, "UTF-8");
            }
            catch(UnsupportedEncodingException ueex)
            {
               // default to standard compression if the required encoding is not available
               compressed = StrUtil.compressZlib(plXML);
            }
         }
         // Drops the stale decoded copy so the next getParameterList decodes the new bytes.
         if (ref != null)
         {
            ref.clear();
            ref = null;
         }
      }
      else
      {
         if (runtime instanceof UniqueKeysParameterList)
         {
            // Keeps the unique-keys type by wrapping the input in a new list; the plain branch
            // below stores the given list itself.
            runtime = (parameterList == null) ? new UniqueKeysParameterList() : new UniqueKeysParameterList(parameterList);
         }
         else
         {
            runtime = (parameterList == null ? new ParameterList(true) : parameterList);
         }
      }
   }

   long getMemoryUsed()
   {
      // object overhead in memory
      // key ints are 4 bytes
      // values long and date are 8 bytes
      // string length * 2 (as char is 2 bytes)
      long result = 48;
      // The shared empty array is not charged to each carrier. Example: 100 compressed bytes plus
      // a cached list give 48 + 100 + 64 = 212.
      if (compressed != EMPTY_PARAMETER_LIST)
      {
         if(compressed!=null)
         {
            result += compressed.length;
         }
      }
      if (ref != null)
      {
         // this is a rough number which could in theory be way out for large object graphs
         // count header * 4, 8 * 2
         result += 64;
      }

      return result;
   }
   
   void copyFrom(final PLCarrier theOther)
   {
      // Drops this carrier's own cached copy before taking on the other's state.
      if (ref != null)
      {
         ref.clear();
         ref = null;
      }
      if (theOther.ref != null)
      {
         ParameterList otherPL = theOther.ref.get();
         if (otherPL != null)
         {
            // Only a still-reachable cached list is cloned; a cleared one leaves ref null and
            // forces a later decode.
            ref = new SoftReference<ParameterList>((ParameterList)otherPL.clone());
         }
      }
      if (theOther.runtime != null)
      {
         compressed = null;
         runtime = (ParameterList)theOther.runtime.clone();
      }
      else
      {
         runtime = null;
         // Copies the bytes so the two carriers share no array; this requires the other carrier's
         // compressed to be non-null when it has no runtime list.
         compressed = Arrays.copyOf(theOther.compressed, theOther.compressed.length);
      }
   }
}
