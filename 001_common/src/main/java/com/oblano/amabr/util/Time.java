package com.oblano.amabr.util;

/**
 * A span of time in milliseconds, negative too, read by its fields: whole days, then the hours,
 * minutes, seconds and milliseconds left over. 15 days and 3 hours give 15 days and 3 hours; a span
 * of -1 ms gives -1 day and 23:59:59.999.
 */
public class Time {
  public static final int DAYS = 1;
  public static final int HOURS = 2;
  public static final int MINUTES = 3;
  public static final int SECONDS = 4;
  public static final int MILLISECONDS = 5;

  private static final long[] MILLIS_PER_UNIT = { 0, 86400000L, 3600000L, 60000L, 1000L, 1L };

  private long m_millis;

  public Time() {
    this(0);
  }

  public Time(long millis) {
    m_millis = millis;
  }

  public Time add(long millis) {
    m_millis += millis;
    return this;
  }

  /** The value of a field: DAYS, HOURS, MINUTES, SECONDS or MILLISECONDS. */
  public int get(int field) {
    long rest = field == DAYS ? m_millis : Math.floorMod(m_millis, MILLIS_PER_UNIT[field - 1]);
    return (int) Math.floorDiv(rest, MILLIS_PER_UNIT[field]);
  }
}
