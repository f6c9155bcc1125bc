// Stand-in for the IS host API: the server log, written to standard error. Not the real server's class.
package com.wm.util;

public class Debug {
  public static void log(int level, String facility, String message) {
    System.err.println("[" + facility + "] " + level + " " + message);
  }
}
