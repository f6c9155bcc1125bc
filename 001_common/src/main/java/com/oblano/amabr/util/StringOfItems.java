package com.oblano.amabr.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A list of text items, each with an optional key, read from and written to one string. Written back,
 * each value stands between the start and end delimiters and is followed by the item separator; the
 * last separator is dropped when asked. "a*:b*" read on ":" writes back as "a*:b*".
 */
public class StringOfItems {
  private final List<String> m_keys = new ArrayList<String>();
  private final List<String> m_values = new ArrayList<String>();
  private String m_itemSeparator = ",";
  private String m_startDelimiter = "";
  private String m_endDelimiter = "";
  private boolean m_dropLastSeparator = false;

  public StringOfItems() {
  }

  /** Reads the items of text split on separator; a null or empty text gives no items. */
  public StringOfItems(String text, String separator) {
    m_itemSeparator = separator;
    if (text != null && text.length() > 0) {
      for (String value : text.split(Pattern.quote(separator))) {
        set(value);
      }
    }
  }

  public int count() {
    return m_values.size();
  }

  public String valueOf(int index) {
    return m_values.get(index);
  }

  public String keyOf(int index) {
    return m_keys.get(index);
  }

  /** Appends an item without a key. */
  public void set(String value) {
    m_keys.add(null);
    m_values.add(value);
  }

  public void set(String[] values) {
    for (String value : values) {
      set(value);
    }
  }

  /** Replaces the value of the item with this key, or appends the item. */
  public void set(String key, String value) {
    int index = m_keys.indexOf(key);
    if (index < 0) {
      m_keys.add(key);
      m_values.add(value);
    } else {
      m_values.set(index, value);
    }
  }

  public void remove(String key) {
    int index = m_keys.indexOf(key);
    if (index >= 0) {
      m_keys.remove(index);
      m_values.remove(index);
    }
  }

  public void setItemSeparator(String separator) {
    m_itemSeparator = separator;
  }

  public void setStartDelimiter(String delimiter) {
    m_startDelimiter = delimiter;
  }

  public void setEndDelimiter(String delimiter) {
    m_endDelimiter = delimiter;
  }

  public void setDropLastSeparator(boolean dropLastSeparator) {
    m_dropLastSeparator = dropLastSeparator;
  }

  public String toString() {
    StringBuilder text = new StringBuilder();
    for (String value : m_values) {
      text.append(m_startDelimiter).append(value == null ? "" : value).append(m_endDelimiter)
          .append(m_itemSeparator);
    }
    if (m_dropLastSeparator && text.length() > 0) {
      text.setLength(text.length() - m_itemSeparator.length());
    }
    return text.toString();
  }
}
