package com.oblano.amabr.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/** A text that identifies a moment, to the millisecond. */
public class TimeStamp {
  private final String m_value;

  public TimeStamp(Date date) {
    m_value = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date);
  }

  public String getValue() {
    return m_value;
  }
}
