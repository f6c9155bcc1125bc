// Stand-in for the IS host API: typed access to a pipeline document through its cursor. Not the real
// server's class.
package com.wm.data;

public class IDataUtil {
  public static void put(IDataCursor cursor, String key, Object value) {
    cursor.insertAfter(key, value);
  }

  public static Object get(IDataCursor cursor, String key) {
    return ((IDataFactory.Cursor) cursor).values().get(key);
  }

  public static String getString(IDataCursor cursor, String key) {
    Object value = get(cursor, key);
    return value == null ? null : value.toString();
  }

  /** A Boolean, or the text true in any case; false otherwise. */
  public static boolean getBoolean(IDataCursor cursor, String key) {
    Object value = get(cursor, key);
    return value instanceof Boolean ? (Boolean) value : "true".equalsIgnoreCase(String.valueOf(value));
  }

  /** An Integer or a numeric text; the default when the key is missing or holds anything else. */
  public static int getInt(IDataCursor cursor, String key, int defaultValue) {
    Object value = get(cursor, key);
    if (value instanceof Integer) return (Integer) value;
    try {
      return Integer.parseInt(String.valueOf(value).trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public static IData getIData(IDataCursor cursor, String key) {
    Object value = get(cursor, key);
    return value instanceof IData ? (IData) value : null;
  }

  public static IData[] getIDataArray(IDataCursor cursor, String key) {
    Object value = get(cursor, key);
    return value instanceof IData ? new IData[] { (IData) value } : (IData[]) value;
  }

  public static String[] getStringArray(IDataCursor cursor, String key) {
    Object value = get(cursor, key);
    return value instanceof String ? new String[] { (String) value } : (String[]) value;
  }
}
