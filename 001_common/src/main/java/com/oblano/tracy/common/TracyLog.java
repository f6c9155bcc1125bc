package com.oblano.tracy.common;

public class TracyLog {
  public static void error(String message) {
    System.err.println("TRACY ERROR: " + message);
  }

  /** Called on entry by every method of an instrumented class. */
  public static void enter(String method) {
    System.err.println("TRACY enter " + method);
  }
}
