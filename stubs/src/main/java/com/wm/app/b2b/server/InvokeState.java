// Stand-in for the IS host API: the state of the current invocation. Not the real server's class.
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSNode;

public class InvokeState {
  public static NSNode getCurrentService() {
    return Service.getServiceEntry();
  }
}
