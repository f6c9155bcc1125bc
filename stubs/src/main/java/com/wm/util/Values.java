// Stand-in for the IS host API: a keyed set of values. Not the real server's class.
package com.wm.util;

import java.util.HashMap;
import java.util.Map;

public class Values {
  private final Map<String, Object> values = new HashMap<String, Object>();

  public Object get(String key) {
    return values.get(key);
  }

  public Object put(String key, Object value) {
    return values.put(key, value);
  }
}
