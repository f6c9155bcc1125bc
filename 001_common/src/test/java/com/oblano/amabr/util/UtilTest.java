/*
 * Checks that StringOfItems reads, replaces, removes and writes its items, and that Time splits a
 * span into fields.
 */
package com.oblano.amabr.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilTest {

  @Test
  public void stringOfItemsReadsAndWritesItsItems() {
    StringOfItems patterns = new StringOfItems("a*:b*", ":");
    assertEquals(2, patterns.count());
    // Each item is written with a trailing separator, "a*:b*:", so the last one must be dropped
    // for the text to match its input.
    patterns.setDropLastSeparator(true);
    assertEquals("a*:b*", patterns.toString());
    assertEquals(0, new StringOfItems(null, ":").count());
    assertEquals(0, new StringOfItems("", ":").count());

    StringOfItems csv = new StringOfItems();
    csv.setItemSeparator(",");
    csv.setStartDelimiter("\"");
    csv.setEndDelimiter("\"");
    csv.set(new String[] { "1", null, "k" });
    // The null item is written as an empty quoted value, and the trailing comma stays because
    // dropping is off.
    assertEquals("\"1\",\"\",\"k\",", csv.toString());
  }

  @Test
  public void stringOfItemsReplacesAndRemovesByKey() {
    StringOfItems items = new StringOfItems("", ":");
    items.set("#1", "a");
    items.set("#2", "b");
    // Setting an existing key replaces its value in place; removing the absent "#9" changes
    // nothing.
    items.set("#1", "c");
    items.remove("#2");
    items.remove("#9");
    assertEquals(1, items.count());
    assertEquals("#1", items.keyOf(0));
    assertEquals("c:", items.toString());
  }

  @Test
  public void timeGivesWholeDaysAndTheRestByField() {
    long day = 86400000L;
    Time t = new Time().add(15 * day + 3 * 3600000L + 4 * 60000L + 5005);
    assertEquals(15, t.get(Time.DAYS));
    assertEquals(3, t.get(Time.HOURS));
    assertEquals(4, t.get(Time.MINUTES));
    assertEquals(5, t.get(Time.SECONDS));
    assertEquals(5, t.get(Time.MILLISECONDS));
    // Days are floor-divided, so one millisecond before zero is day -1, not 0.
    assertEquals(-1, new Time(-1).get(Time.DAYS));
    assertEquals(-15, new Time(-15 * day).get(Time.DAYS));
  }
}
