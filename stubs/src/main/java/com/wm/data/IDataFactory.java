// Stand-in for the webMethods Integration Server client (wm-isclient), which no package registry serves: only the members the code calls.
package com.wm.data;

import java.util.ArrayList;
import java.util.List;

public class IDataFactory {

    public static IData create() {
        return new MemData();
    }

    /** Ordered keys and values; a key may repeat. */
    static final class MemData implements IData {
        final List<String> keys = new ArrayList<String>();
        final List<Object> values = new ArrayList<Object>();

        public IDataCursor getCursor() {
            return new Cursor();
        }

        final class Cursor implements IDataCursor {
            private int pos = -1;

            public boolean next() {
                if (pos + 1 < keys.size()) {
                    pos++;
                    return true;
                }
                return false;
            }

            public boolean last() {
                pos = keys.size() - 1;
                return pos >= 0;
            }

            public String getKey() {
                return pos >= 0 && pos < keys.size() ? keys.get(pos) : null;
            }

            public Object getValue() {
                return pos >= 0 && pos < values.size() ? values.get(pos) : null;
            }

            public void insertAfter(String key, Object value) {
                pos++;
                keys.add(pos, key);
                values.add(pos, value);
            }

            public void destroy() {
                pos = -1;
            }

            MemData data() {
                return MemData.this;
            }
        }

        public String toString() {
            StringBuilder sb = new StringBuilder("{");
            for (int i = 0; i < keys.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(keys.get(i)).append("=").append(values.get(i));
            }
            return sb.append("}").toString();
        }
    }
}
