/*
 * Wraps java.util.UUID and delegates toString, equals and hashCode to it, so a wrapper acts as a
 * value. It also hands out per-thread sequential ids. Each thread holds a starting value whose top
 * four bits carry a partition number taken from a shared counter. sequentialUUID returns that
 * value and stores the next one, with the low 64 bits incremented. incrementPartition gives only
 * the calling thread a new random value with the next partition number.
 */
package com.obvelor.lisa.dradis.util;

import java.io.Serializable;

public class UUID implements Serializable, Comparable<java.util.UUID> {
	
	protected java.util.UUID uuid;
	
	public UUID() {
		uuid = java.util.UUID.randomUUID();
	}
	
	public UUID(java.util.UUID uuid) {
		this.uuid = uuid;
	}
	
	/**
	 * The most significant bits are zero, so lsb alone sets the value.
	 */
	public UUID(long lsb) {
		uuid = new java.util.UUID(0L, lsb);
	}
	
	public UUID(java.lang.String name) {
		uuid = java.util.UUID.fromString(name);
	}
	
	public static UUID randomUUID() {
		UUID ret = new UUID();
		return ret;
	}
	
	public java.util.UUID getUUID() {
		return uuid;
	}

	public java.lang.String toString() {
		return uuid.toString();
	}
	
	public int compareTo(java.util.UUID val) {
		return uuid.compareTo(val);
	}
	
	/**
	 * Unwraps a wrapper argument, so a wrapper equals another wrapper or a bare java.util.UUID
	 * that has the same bits.
	 */
	public boolean equals(java.lang.Object obj) {
		java.lang.Object o = obj;
		if (o instanceof UUID) {
			UUID that = (UUID) o;
			o = that.uuid;
		}
		return uuid.equals(o);
	}
	
	public int hashCode() {
		return uuid.hashCode();
	}
	
	protected java.lang.Object clone() {
		java.util.UUID uuid = new java.util.UUID(this.uuid.getMostSignificantBits(),
				this.uuid.getLeastSignificantBits());
		UUID ret = new UUID(uuid);
		return ret;
	}
	
	/**
	 * Shared by all threads and changed only inside the synchronized block. The first draw yields
	 * 1, and the draw after 15 yields 0.
	 */
	private static int lastPartition = 0;

	// Random UUID whose top four bits are replaced by the next partition number (0-15, cycling).
	private static UUID incrementPartitionInner() {
		synchronized(UUID.class) {
			UUID initial = randomUUID();
			
			lastPartition += 1;
			if (lastPartition > 15) lastPartition = 0;
			
			long MostSignificantBits = initial.uuid.getMostSignificantBits();
			long LeastSignificantBits = initial.uuid.getLeastSignificantBits();
			// Clearing these bits first keeps random bits from mixing with the partition bits set
			// by the OR below.
			MostSignificantBits = MostSignificantBits & 0xfffffffffffffffl;
			long partitionBits = 0l;
			switch(lastPartition) {
			case 0 : partitionBits = 0l; break;
			case 1 : partitionBits = 1152921504606846976l; break;
			case 2 : partitionBits = 2305843009213693952l; break;
			case 3 : partitionBits = 3458764513820540928l; break;
			case 4 : partitionBits = 4611686018427387904l; break;
			case 5 : partitionBits = 5764607523034234880l; break;
			case 6 : partitionBits = 6917529027641081856l; break;
			case 7 : partitionBits = 8070450532247928832l; break;
			case 8 : partitionBits = -9223372036854775808l; break;
			case 9 : partitionBits = -8070450532247928832l; break;
			case 10 : partitionBits = -6917529027641081856l; break;
			case 11 : partitionBits = -5764607523034234880l; break;
			case 12 : partitionBits = -4611686018427387904l; break;
			case 13 : partitionBits = -3458764513820540928l; break;
			case 14 : partitionBits = -2305843009213693952l; break;
			case 15 : partitionBits = -1152921504606846976l; break;
			default : break;
			}
			MostSignificantBits = MostSignificantBits | partitionBits;
			
			initial = new UUID(new java.util.UUID(MostSignificantBits, LeastSignificantBits));
			return initial;
		}
	}

	public static void incrementPartition() {
		UUID newUuid = incrementPartitionInner();
		sequentialUUID.set(newUuid);
	}
	
	/**
	 * A thread's first get calls initialValue, so each thread draws its own partition.
	 */
	private static ThreadLocal<UUID> sequentialUUID = new ThreadLocal<UUID>() {
		@Override
		protected UUID initialValue() {
			return incrementPartitionInner();
		}
	};
	
	public static UUID sequentialUUID() {
		// For a stored value x, a thread gets x, then x with low bits plus one, and so on, while
		// the high bits stay fixed. Low bits at Long.MAX_VALUE wrap to Long.MIN_VALUE.
		UUID result = sequentialUUID.get();
		long MostSignificantBits = result.uuid.getMostSignificantBits();
		long LeastSignificantBits = result.uuid.getLeastSignificantBits();
		LeastSignificantBits += 1;
		sequentialUUID.set(new UUID(new java.util.UUID(MostSignificantBits, LeastSignificantBits)));
		return result;
	}
	
}
