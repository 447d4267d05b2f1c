package com.jniwrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents pointers to C/C++ types.
 * <p/>
 * Call <code>setReferencedObject</code> to assign the referenced object.
 * To create typified pointer &mdash; use <code>Pointer(Class parameterClass)</code> constructor.
 */
public class Pointer extends Parameter
        implements PointerParameter {
    /**
     * One logger shared by all pointers; it only records reflection failures when a typed pointer
     * instantiates its referenced object.
     */
    private final static Logger logger = LoggerFactory.getLogger(Pointer.class);
    
    /**
     * Platform-depended pointer length in bytes.
     */
    
    public static final int POINTER_LENGTH = PlatformContext.getPointerLength();
    /**
     * Stateless performers shared by every instance, used to move the referenced object to and
     * from the pointer's memory block.
     */
    private static final IOPerformer writer = new PointerWriter();
    private static final IOPerformer reader = new PointerReader();
    private Parameter referencedObject;
    /**
     * Set by read() on typed pointers so the referenced object is read lazily, on the first
     * getReferencedObject() call.
     */
    private boolean pendingRead = false;
    /**
     * True when the pointer is null; while set, the memory block is neither written, read nor
     * resized, and the handle reported is 0.
     */
    private boolean nullFlag;
    private MemoryBuffer memoryBuffer;
    private Class parameterClass = null;

    /**
     * Untyped pointer that keeps its numeric value in its own temporary buffer, so it has no
     * referenced object or memory block.
     */
    public static class Void
            extends Parameter
            implements IntegerParameter, PointerParameter {
        /**
         * Constructs null pointer.
         */
        public Void() {
            this(0L);
        }

        /**
         * Constructs pointer with the specified value.
         *
         * @param value pointer value.
         */
        public Void(long value) {
            // The buffer must exist before setValue, which writes the value into it at offset 0.
            super(new TemporaryDataBuffer(), 0);
            setValue(value);
        }

        /**
         * Copy constructor.
         *
         * @param ptr original pointer.
         */
        public Void(Void ptr) {
            this(ptr.getValue());
        }

        /**
         * Returns pointer length in bytes.
         *
         * @return pointer length in bytes.
         */
        public int getLength() {
            return Pointer.POINTER_LENGTH;
        }

        /**
         * Writes value of this parameter to memory buffer in C++ format.
         *
         * @param buffer       memory buffer to which value will be written.
         * @param bufferOffset offset in memory buffer from begin, in bytes.
         */
        public void write(DataBuffer buffer, int bufferOffset, boolean includingReferenced)
                throws MemoryAccessViolationException {
            buffer.writePointer(bufferOffset, getValue());
        }

        /**
         * Reads value of this parameter from memory buffer in C++ format.
         *
         * @param buffer       memory buffer from which value will be read.
         * @param bufferOffset offset in memory buffer from begin, in bytes.
         */
        public void read(DataBuffer buffer, int bufferOffset, boolean includingReferenced)
                throws MemoryAccessViolationException {
            setValue(buffer.readPointer(bufferOffset));
        }

        /**
         * Returns a copy of this parameter.
         *
         * @return a copy of this parameter.
         */
        public Object clone() {
            return new Void(this);
        }

        /**
         * Sets value of this pointer as long.
         *
         * @param value new value of this pointer.
         */
        public void setValue(long value) {
            getDataBuffer().writePointer(getDataBufferOffset(), value);
        }

        /**
         * Returns value of this pointer as long.
         *
         * @return numeric value of this pointer.
         */
        public long getValue() {
            return getDataBuffer().readPointer(getDataBufferOffset());
        }

        /**
         * Null only when the stored value is zero.
         */
        public boolean isNull() {
            return getValue() == 0l;
        }

        /**
         * Returns string representation of the parameter value.
         *
         * @return string representation of the parameter value.
         */
        public String getDebugInfo() {
            return "(void*)0x" + Long.toHexString(getValue());
        }

        public Function asFunction() {
            return asFunction((byte) 0);
        }

        public Function asFunction(byte callingConvention) {
            return new Function(getValue(), callingConvention);
        }

        public void asTypedPointer(Pointer ptr) {
            castTo(ptr);
        }

        /**
         * The value goes through a temporary buffer so the target pointer takes it through its own
         * read path, which may instantiate and attach a typed referenced object.
         */
        public void castTo(Pointer ptr) {
            TemporaryDataBuffer buffer = new TemporaryDataBuffer();
            write(buffer, 0, false);
            ptr.read(buffer, 0, false);
        }

        public void castTo(Void ptr) {
            ptr.setValue(getValue());
        }

        public boolean equals(Object other) {
            if (!(other instanceof Void)) {
                return false;
            }

            return getValue() == ((Void) other).getValue();
        }

        public int hashCode() {
            // Truncates the 64-bit value to int; values equal under equals() hash the same.
            return (int) getValue();
        }

        public String toString() {
            return getDebugInfo();
        }
    }

    /**
     * Pointer whose referenced object is passed in but never read back: push writes only the
     * pointer value, and pop reads only when including referenced data.
     */
    public static class Const extends Pointer {
        public Const(Parameter referencedObject) {
            super(referencedObject);
        }

        public Const(Parameter referencedObject, boolean nullFlag) {
            super(referencedObject, nullFlag);
        }

        public Const(Pointer ptr) {
            super(ptr);
        }

        public Const(Class parameterClass) {
            super(parameterClass);
        }

        public Object clone() {
            return new Const(this);
        }

		/**
		 * When the flag is set, writes only the pointer value
		 */
        public void write(DataBuffer buffer, int bufferOffset, boolean pushing)
                throws MemoryAccessViolationException {
            // When pushing, only the address is written and the referenced object is left
            // untouched.
            if (pushing) {
                writePointer(buffer, bufferOffset);
            } else {
                super.write(buffer, bufferOffset, pushing);
            }
        }

        public void push(DataBuffer buffer, int bufferOffset, boolean includingReferenced)
                throws MemoryAccessViolationException {
            if (!includingReferenced) {
                write(buffer, bufferOffset, includingReferenced);
            }
        }

		/**
		 * Reads pointer and referenced object if required
		 */
        public void pop(DataBuffer buffer, int bufferOffset, boolean includingReferenced)
                throws MemoryAccessViolationException {
            if (includingReferenced) {
                super.pop(buffer, bufferOffset, includingReferenced);
            }
        }
    }

    /**
     * Pointer for output-only data: the referenced object is not written before the call, and it
     * is read back afterwards.
     */
    public static class OutOnly extends Pointer {
        public OutOnly(Parameter referencedObject) {
            super(referencedObject);
        }

        public OutOnly(Class parameterClass) {
            super(parameterClass);
        }

        private OutOnly(Pointer pointer) {
            super(pointer);
        }

        public Object clone() {
            return new OutOnly(this);
        }

        /**
         * Writes the pointer and, when the flag is set, the referenced object
         */
        public void write(DataBuffer buffer, int bufferOffset, boolean pushing)
                throws MemoryAccessViolationException {
            // The pushing flag is inverted relative to Const, so the referenced object is written
            // only when pushing.
            if (pushing) {
                super.write(buffer, bufferOffset, pushing);
            } else {
                writePointer(buffer, bufferOffset);
            }
        }

        public void push(DataBuffer buffer, int bufferOffset, boolean includingReferenced) {
            if (includingReferenced) {
                writeReferencedObject(includingReferenced);
            } else {
                writePointer(buffer, bufferOffset);
            }
        }

        /**
         * Reads pointer and allocates data buffer for referenced object
         */
        public void pop(DataBuffer buffer, int bufferOffset, boolean includingReferenced)
                throws MemoryAccessViolationException {
            // When including referenced data, a fresh block of the referenced object's length is
            // bound to it after reading the address.
            if (includingReferenced) {
                readPointer(buffer, bufferOffset);
                allocateReferencedBuffer();
            } else {
                readReferencedObject(includingReferenced);
            }
        }

        private void allocateReferencedBuffer() {
            Parameter referencedObject = getReferencedObject();
            // Rebinds the referenced object's storage to newly allocated memory at offset 0.
            referencedObject.setDataBuffer(
                    DataBufferFactory.getInstance().allocateMemoryBuffer(referencedObject.getLength()), 0, false);
        }
    }

    /**
     * Constructs pointer to the specified object.
     *
     * @param referencedObject referenced object
     */
    public Pointer(Parameter referencedObject) {
        this(referencedObject, false);
    }

    public void asTypedPointer(Pointer ptr) {
        castTo(ptr);
    }

    public void castTo(Pointer ptr) {
        Void voidPointer = new Void();
        castTo(voidPointer);
        voidPointer.castTo(ptr);
    }

    /**
     * Constructs pointer to the specified object.
     *
     * @param referencedObject referenced object
     * @param isNull           true indicates that result is null pointer.
     */
    public Pointer(Parameter referencedObject, boolean isNull) {
        // Holds no value of its own; the address is always taken from memoryBuffer, so a
        // NullBuffer backing is enough.
        super(NullBuffer.getInstance(), 0);
        setReferencedObject(referencedObject, isNull);
    }

    private Pointer(Pointer other) {
        // A null source yields a null copy with no referenced object, while a non-null copy shares
        // the same referenced object.
        this(other.nullFlag ? null : other.referencedObject, other.nullFlag);
        parameterClass = other.parameterClass;
    }

    /**
     * Constructs new typed pointer for specified parameter class.
     *
     * @param parameterClass class of Parameter that can be referenced by returning pointer
     */
    public Pointer(Class parameterClass) {
        super(NullBuffer.getInstance(), 0);
        // Typed pointers start null and create an instance of this class when a non-zero handle is
        // read.
        if (parameterClass == null) {
            throw new IllegalArgumentException("Parameter class is null.");
        }

        // Rejects classes outside the Parameter hierarchy, because setHandle casts the new
        // instance to Parameter.
        if (!Parameter.class.isAssignableFrom(parameterClass))
            throw new IllegalArgumentException("Parameter \"" + parameterClass + "\" is not JNIWrapper Parameter.");

        setReferencedObject(null, true);
        this.parameterClass = parameterClass;
    }

    /**
     * Returns referenced object.
     *
     * @return referenced object.
     */
    public Parameter getReferencedObject() {
        // Finishes a read deferred by read() before the object is exposed, so callers see the
        // current memory contents.
        if (pendingRead) {
            readReferencedObject(false);
            pendingRead = false;
        }
        return referencedObject;
    }

    /**
     * Sets referenced object.
     *
     * @param referencedObject referenced object
     */
    public void setReferencedObject(Parameter referencedObject) {
        setReferencedObject(referencedObject, false);
    }

    /**
     * Sets referenced object. This method also allows change the result state (null or
     * not null pointer). The result after this call will be null pointer
     * depending on <code>isNull</code> flag or referenced object <code>null</code> value.
     *
     * @param referencedObject referenced object
     * @param isNull           set true to make result pointer null.
     */
    public void setReferencedObject(Parameter referencedObject, boolean isNull) {
        // Only a different instance goes through the swap, so reassigning the same object keeps
        // its buffer.
        if (this.referencedObject != referencedObject) {
            swapReferencedObject(referencedObject);
        }

        // A null object always forces a null pointer, whatever the flag says.
        nullFlag = isNull || (referencedObject == null);
    }

    private void swapReferencedObject(Parameter referencedObject) {
        // The memory block is dropped when lengths differ or either side is null. Otherwise the
        // old object is copied into a separate buffer, so it stays valid after it stops sharing
        // this pointer's block.
        if (memoryBuffer == null || this.referencedObject == null || referencedObject == null
                || this.referencedObject.getLength() != referencedObject.getLength()) {
            setMemoryBuffer((MemoryBuffer) null);
        } else {
            MemoryBuffer buffer = DataBufferFactory.getInstance()
                    .allocateMemoryBuffer(this.referencedObject.getLength());
            this.referencedObject.write(buffer, 0, false);
            this.referencedObject.setDataBuffer(buffer, 0, true);
        }
        this.referencedObject = referencedObject;
    }

    public final boolean isNull() {
        return nullFlag;
    }

    public final void setNull(boolean nullFlag) {
        this.nullFlag = nullFlag;
    }

    /**
     * Returns pointer length in bytes.
     *
     * @return pointer length in bytes.
     */
    public int getLength() {
        return POINTER_LENGTH;
    }

    /**
     * {@inheritDoc}
     */
    public void write(byte[] bytes, int offset) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public void read(byte[] bytes, int offset) {
        throw new UnsupportedOperationException();
    }

    public Object clone() {
        return new Pointer(this);
    }

    private int getMemoryLength() {
        return memoryBuffer == null ? 0 : memoryBuffer.getLength();
    }

    /**
     * Returns pointer to the referenced memory block.
     *
     * @return pointer to the referenced memory block.
     */
    public long getPointerHandle() {
        // Yields 0 for a null pointer or before any block is allocated, so the written address is
        // 0 in those cases.
        return isNull() || (memoryBuffer == null) ? 0 : memoryBuffer.getHandle();
    }

    /**
     * Write value of this parameter to memory buffer.
     *
     * @param buffer       memory buffer to which parameter will be written.
     * @param bufferOffset offset in memory buffer from begin, in bytes.
     */
    public void write(DataBuffer buffer, int bufferOffset, boolean includingReferenced)
            throws MemoryAccessViolationException {
        writePointer(buffer, bufferOffset);
        writeReferencedObject(includingReferenced);
    }

    public void writePointer(DataBuffer buffer, int offset)
            throws MemoryAccessViolationException {
        // Makes sure a block of the right size exists before its handle is taken; otherwise the
        // address written would be 0 or stale.
        checkMemHandleLength();
        buffer.writePointer(offset, getPointerHandle());
    }

    /**
     * Read value of this parameter from memory buffer.
     *
     * @param buffer       memory buffer from which parameter will be read.
     * @param bufferOffset offset in memory buffer from begin, in bytes.
     */
    public void read(DataBuffer buffer, int bufferOffset, boolean includingReferenced)
            throws MemoryAccessViolationException {
        readPointer(buffer, bufferOffset);
        // Typed pointers defer reading the object, since its instance may only now have been
        // created in setHandle.
        if (parameterClass != null) {
            pendingRead = true;
        } else {
            readReferencedObject(includingReferenced);
        }
    }

    /**
     * Points this pointer at a reallocated memory block.
     * After the call this pointer is not null.
     *
     * @param newHandle reallocated block handle
     * @param length    host block length.
     */
    public void setReallocatedHandle(long newHandle, int length) {
        // Zero is rejected because a zero handle means null in setHandle. The pointer must already
        // have a memory buffer.
        if (newHandle == 0) {
            throw new IllegalArgumentException("Reallocated block handle cannot be 0");
        }

        nullFlag = false;

        memoryBuffer.setupReallocation(newHandle, length);
    }

    public void readPointer(DataBuffer buffer, int offset)
            throws MemoryAccessViolationException {
        long ptr = buffer.readPointer(offset);
        setHandle(ptr);
    }

    public void setHandle(long ptr) {
        // A zero handle makes this a null pointer, and the previous block and object are left as
        // they were.
        if (ptr == 0) { // a zero handle makes this a null pointer
            nullFlag = true;
        } else if (ptr != getPointerHandle()) {
            if (referencedObject == null && parameterClass != null) {
                try {
                    Parameter parameter = (Parameter) parameterClass.newInstance();
                    setReferencedObject(parameter);

                } catch (InstantiationException e) {
                    logger.error("", e);
                } catch (IllegalAccessException e) {
                    logger.error("", e);
                }
            }

            if (referencedObject == null) {
                throw new IllegalStateException("Referenced object is not assigned.");
            }
            // Wraps foreign memory of the object's length, for example 8 bytes for an 8-byte
            // object, instead of allocating new memory.
            setExternalSource(ptr, referencedObject.getLength());
        }
    }

    public void asVoidPointer(Void ptr) {
        castTo(ptr);
    }

    /**
     * Casts pointer to void*. Resulting value not save reference to the referenced object,
     * so it should be used only for reading value of the pointer (not points to referenced object).
     *
     * @param ptr result void*.
     */
    public void castTo(Void ptr) {
        // The object is flushed to the block first, so the void* points at up-to-date memory.
        checkMemHandleLength();
        writeReferencedObject(false);
        ptr.setValue(getPointerHandle());
    }

    public void setExternalSource(long handle, int length) {
        nullFlag = false;
        MemoryBuffer buffer = DataBufferFactory.getInstance().createExternMemoryBuffer(handle, length);
        setMemoryBuffer(buffer);
    }

    public void push(DataBuffer buffer, int bufferOffset, boolean includingReferenced) {
        if (!includingReferenced) {
           // Push without referenced data writes only the address; push with it writes only the
           // object's contents.
           super.push(buffer, bufferOffset, includingReferenced);
        } else {
            writeReferencedObject(includingReferenced);
        }
    }

    public void pop(DataBuffer buffer, int bufferOffset, boolean includingReferenced)
            throws MemoryAccessViolationException {
        // The flag selects the opposite of push: without it, only the object is reread from the
        // existing block.
        if (!includingReferenced) {
            readReferencedObject(false);
        } else {
            read(buffer, bufferOffset, true);
        }
    }

    /**
     * Checks is memory block size is equal to referenced object size. If they are not equal the size of
     * memory block will rewritten under the size of referenced object. If memory block was not assigned
     * at the moment of this method call it shall be allocated.
     */
    public void checkMemHandleLength() {

        // Don't change memory block if the pointer is null
        if (nullFlag) {
            return;
        }
        // A non-null pointer requires a referenced object, or this throws NullPointerException.
        int refLength = referencedObject.getLength();
        if (memoryBuffer == null) {
            setMemoryBuffer(DataBufferFactory.getInstance().allocateMemoryBuffer(refLength));
        } else if ((memoryBuffer.getLength() != refLength) && (refLength != 0)) {
            memoryBuffer.resize(refLength);
        }
    }

    private void setMemoryBuffer(MemoryBuffer buffer) {
        memoryBuffer = buffer;
    }

    /**
     * @see IOPerformer
     */
    public void acceptIOPerformer(IOPerformer io, DataBuffer buffer, int offset, boolean reading,
                                  boolean includingReferenced) {
        io.doPointerIO(this, buffer, offset, includingReferenced);
    }

    public void writeReferencedObject(boolean includingReferenced) {
        if (!nullFlag) {
            getReferencedObject().acceptIOPerformer(writer, memoryBuffer, 0, false, includingReferenced);
        }
    }

    public static boolean isBufferAt(Parameter p, DataBuffer buffer, int offset) {
        return buffer == p.getDataBuffer() && offset == p.getDataBufferOffset();
    }

    public void readReferencedObject(boolean includingReferenced) {
        if (!nullFlag) {
            referencedObject.acceptIOPerformer(reader, memoryBuffer, 0, true, includingReferenced);
        }
    }

    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Pointer)) {
            return false;
        }
        Pointer other = (Pointer) obj;
        // Pointers without blocks compare by object identity; otherwise they compare by address,
        // so two null pointers with blocks are equal since both yield 0.
        if (memoryBuffer == null && other.memoryBuffer == null) {
            return referencedObject == other.referencedObject;
        }
        long otherHandle = other.getPointerHandle();
        return getPointerHandle() == otherHandle;
    }

    /**
     * Returns string representation of the parameter value.
     *
     * @return string representation of the parameter value.
     */
    public String getDebugInfo() {
        String objClassName = (referencedObject == null) ? "Unknown" : referencedObject.getClass().getName();
        return "Pointer: \\\n" +
                "    Referenced memory block length: " + Integer.toString(getMemoryLength()) + " \\\n" +
                "    Referenced block address: " + Long.toHexString(getPointerHandle()) + " \\\n" +
                "    Referenced object type: " + objClassName + " \\\n" +
                "    Referenced object: \\\n" +
                '{' + '\n' + indent(String.valueOf(referencedObject), 4 + 19) + '\n' + '}';
    }

    public Class getParameterClass() {
        return parameterClass;
    }
}
