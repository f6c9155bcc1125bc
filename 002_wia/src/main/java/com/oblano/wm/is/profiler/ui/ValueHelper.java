package com.oblano.wm.is.profiler.ui;

import com.oblano.amabr.util.Time;

public class ValueHelper {
  private static final int[] FIELDS = { Time.DAYS, Time.HOURS, Time.MINUTES, Time.SECONDS, Time.MILLISECONDS };
  private static final String[] UNITS = { "d", "h", "m", "s", "ms" };

  /** The duration in units from days to milliseconds, the leading zero units dropped: "1m 0s 250ms", "0ms". */
  public static String getTrimmedTime(Time time) {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < FIELDS.length; i++) {
      int value = time.get(FIELDS[i]);
      if (value != 0 || text.length() > 0 || i == FIELDS.length - 1) {
        text.append(text.length() > 0 ? " " : "").append(value).append(UNITS[i]);
      }
    }
    return text.toString();
  }
}
