// Stand-in for the IS host API: facts about the running server. Not the real server's class.
package com.wm.app.b2b.server;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ServerAPI {
  public static String getServerName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      return "localhost";
    }
  }

  /** The port the host listens on: the system property is.port, 5555 when unset. */
  public static int getCurrentPort() {
    return Integer.getInteger("is.port", 5555);
  }
}
