// Stand-in for the IS host API: makes pipeline documents. Not the real server's class.
package com.wm.data;

import java.lang.reflect.Array;
import java.util.LinkedHashMap;
import java.util.Map;

public class IDataFactory {
  public static IData create() {
    return new Document();
  }

  /** An ordered key/value document: keys stay in insertion order. */
  static final class Document implements IData {
    final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public IDataCursor getCursor() {
      return new Cursor(this);
    }

    public String toString() {
      StringBuilder out = new StringBuilder("{");
      for (Map.Entry<String, Object> e : values.entrySet()) {
        if (out.length() > 1) out.append(", ");
        out.append(e.getKey()).append('=').append(text(e.getValue()));
      }
      return out.append('}').toString();
    }

    private static String text(Object value) {
      if (value == null || !value.getClass().isArray()) return String.valueOf(value);
      StringBuilder out = new StringBuilder("[");
      for (int i = 0; i < Array.getLength(value); i++) {
        if (i > 0) out.append(", ");
        out.append(text(Array.get(value, i)));
      }
      return out.append(']').toString();
    }
  }

  /** A cursor on one document; once destroyed it can no longer be used. */
  static final class Cursor implements IDataCursor {
    private Document document;

    Cursor(Document document) {
      this.document = document;
    }

    Map<String, Object> values() {
      if (document == null) throw new IllegalStateException("The cursor was destroyed.");
      return document.values;
    }

    public void insertAfter(String key, Object value) {
      values().put(key, value);
    }

    public void destroy() {
      document = null;
    }
  }
}
