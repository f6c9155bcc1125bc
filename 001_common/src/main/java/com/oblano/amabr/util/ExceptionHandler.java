/*
 * Renders a throwable's full printed stack trace, causes included, as one string.
 */
package com.oblano.amabr.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler {
  public static String stackTraceToString(Throwable t) {
    StringWriter text = new StringWriter();
    t.printStackTrace(new PrintWriter(text, true));
    return text.toString();
  }
}
