package com.obvelor.lisa.messaging.providers.ibmmq.payload;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecPayloadMap;
import com.obvelor.lisa.test.LisaException;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

/**
 * {@link HeaderFieldMap} is similar to {@link SpecPayloadMap} but is it based upon fixed length encoded values, and each
 * {@link HeaderFieldTemplateEntry}'s position is calculated during its addition to the map.
 * 
 * <p>As MQ headers don't have a simple length specifier, this implementation tracks the byte-length and allows for this
 * value to be used in the generation of the message.</p>
 */
public class HeaderFieldMap extends SpecPayloadMap<HeaderFieldMap, HeaderFieldMap.HeaderFieldTemplateEntry> {

    /**
     * Starts at 4, so the first entry added through addTemplate is placed at offset 4, not 0. The
     * first four bytes are left for a value written ahead of the fields.
     */
    private int byteLength = 4;

    public HeaderFieldMap(@NonNls String tag, String name, String description, String category) {
        super(tag, name, description, category);
    }

    public HeaderFieldMap(SpecPayloadMap<HeaderFieldMap, HeaderFieldTemplateEntry> template) {
        super(template);
    }

    /**
     * Calculates the current position of the field entry from the current byte-length, and then inserts it updating the byte
     * length.
     *
     * @see HeaderFieldTemplateEntry#getPosition()
     */
    @Override
    public void addTemplate(HeaderFieldTemplateEntry entry) {
        // Position is taken before insertion; insertTemplate then moves byteLength past this
        // entry. Example: a 4-byte IntField then an 8-byte StringField land at 4 and 8, and
        // byteLength ends at 16.
        entry.setPosition(byteLength);
        insertTemplate(entry);
    }

    /**
     * Inserts a TemplateEntry without modifying the value of its position
     *
     * @param entry the entry to insert
     */
    public void insertTemplate(HeaderFieldTemplateEntry entry) {
        // byteLength only grows. An entry placed inside the current range leaves it unchanged, and
        // overlapping entries are not detected.
        super.addTemplate(entry);
        int requiredSize = entry.getPosition() + entry.getByteLength();
        if (byteLength < requiredSize) {
            byteLength = requiredSize;
        }
    }

    @Override
    public HeaderFieldMap cloneMetaData() {
        HeaderFieldMap clone = super.cloneMetaData();
        // The base clone does not carry byteLength, so it is copied here; otherwise entries added
        // to the clone would start again at offset 4.
        clone.byteLength = byteLength;
        return clone;
    }

    public int getByteLength() {
        return byteLength;
    }

    // ===========================================================================
    // == TEMPLATE ENTRIES
    // ===========================================================================

    public static abstract class HeaderFieldTemplateEntry extends TemplateEntry<HeaderFieldTemplateEntry> {
        private int position;

        protected HeaderFieldTemplateEntry(SpecPayload<?> templateParameter) {
            super((SpecPayload) templateParameter);
        }

        protected HeaderFieldTemplateEntry(String key, String templateKey, SpecPayload<?> templateParameter) {
            super(key, templateKey, (SpecPayload) templateParameter);
        }

        public int getPosition() {
            return position;
        }

        /**
         * Private, so only this map assigns positions; entries added through insertTemplate keep
         * whatever position they already have, 0 if never set.
         */
        private void setPosition(int position) {
            this.position = position;
        }

        /**
         * Read this field from the message
         *
         * @param context the asset context
         * @param progress the progress callback
         * @param r the buffer from which the field is to be read
         * @return the value of the field
         */
        public abstract Object readFrom(AssetContext context, @Nullable ProgressCallback progress, ByteBuffer r);

        /**
         * Write the value of the field to the message
         *
         * @param context the asset context
         * @param progress the progress callback
         * @param w the buffer to write to
         * @param value the value to be written (as returned by {@link #readFrom(AssetContext, ProgressCallback, ByteBuffer)})
         * @return the buffer written to, which may be a new, larger one
         */
        public abstract ByteBuffer writeTo(AssetContext context, @Nullable ProgressCallback progress, ByteBuffer w, Object value);

        /**
         * The length of a written field in bytes
         *
         * @return the number of bytes that this field generates in the message
         */
        public abstract int getByteLength();

        /**
         * Default returns null; subclasses that map the field to an object property override this
         * and setOnObject.
         */
        public Object getFromObject(Object object) {
            return null;
        }

        public void setOnObject(Object object, Object value) throws LisaException {
            // default: do nothing
        }

    }

    public static class IntField extends HeaderFieldTemplateEntry { // 4 bytes in length
        public IntField(SpecPayload<?> templateParameter) {
            super(templateParameter);
        }

        public IntField(String key, String templateKey, SpecPayload<?> templateParameter) {
            super(key, templateKey, templateParameter);
        }

        @Override
        public int getByteLength() {
            return 4;
        }

        @Override
        public Integer readFrom(AssetContext context, @Nullable ProgressCallback progress, ByteBuffer r) {
            return IbmMqHeaderUtils.readInt(r);
        }

        @Override
        public ByteBuffer writeTo(AssetContext context, @Nullable ProgressCallback progress, ByteBuffer w, Object value) {
            // A null value is written as 0, so an unset int field and an explicit zero give the
            // same bytes.
            return IbmMqHeaderUtils.writeInt(w, value == null ? 0 : (Integer) value);
        }
    }

    /**
     * Reading sets zeroPadded on this shared template entry, so the pad style of the last message
     * read decides how later writes pad.
     */
    public static class StringField extends HeaderFieldTemplateEntry { // has a fixed size specifier
        private final int length;
        private boolean zeroPadded = false;

        public StringField(SpecPayload<?> templateParameter, int length) {
            super(templateParameter);
            this.length = length;
        }

        public StringField(String key, String templateKey, SpecPayload<?> templateParameter, int length) {
            super(key, templateKey, templateParameter);
            this.length = length;
        }

        @Override
        public int getByteLength() {
            return length;
        }

        @Override
        public String readFrom(AssetContext context, @Nullable ProgressCallback progress, ByteBuffer r) {
            String value = IbmMqHeaderUtils.readString(r, length, false);
            if (value == null) {
                return null;
            }
            // Assumes length is at least 1; a zero length would make charAt throw. trim() also
            // removes the '\0' padding, since it strips all chars up to space.
            zeroPadded = value.charAt(value.length() - 1) == '\0'; // maintain pad-char when writing back
            value = value.trim();
            return value;
        }

        @Override
        public ByteBuffer writeTo(AssetContext context, @Nullable ProgressCallback progress, ByteBuffer w, Object value) {
            if (zeroPadded) {
                return IbmMqHeaderUtils.writeString(w, (String) value, length, "\0"); //$NON-NLS-1$
            }
            return IbmMqHeaderUtils.writeString(w, (String) value, length);
        }

        @Override
        public boolean equals(Object object) {
            return super.equals(object);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

    }

    public static class BytesField extends HeaderFieldTemplateEntry { // has a fixed size specifier
        private final int length;

        public BytesField(SpecPayload<? extends byte[]> templateParameter, int length) {
            super(templateParameter);
            this.length = length;
        }

        public BytesField(String key, String templateKey, SpecPayload<?> templateParameter, int length) {
            super(key, templateKey, templateParameter);
            this.length = length;
        }

        @Override
        public int getByteLength() {
            return length;
        }

        @Override
        public byte[] readFrom(AssetContext context, @Nullable ProgressCallback progress, ByteBuffer r) {
            return IbmMqHeaderUtils.readBytes(r, length);
        }

        @Override
        public ByteBuffer writeTo(AssetContext context, @Nullable ProgressCallback progress, ByteBuffer w, Object value) {
            // Always writes exactly length bytes: a longer value is truncated and a shorter or
            // null one is zero-filled.
            return IbmMqHeaderUtils.writeNumBytes(w, (byte[]) value, length);
        }

        @Override
        public boolean equals(Object object) {
            return super.equals(object);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }

}
