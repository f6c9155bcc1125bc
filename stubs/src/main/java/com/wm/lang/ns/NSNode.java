// Stand-in for the IS host API: a node of the host's namespace, such as a service. Not the real server's
// class.
package com.wm.lang.ns;

import com.wm.app.b2b.server.Package;

public class NSNode {
  private final String name;
  private final Package pkg;

  public NSNode(String name, Package pkg) {
    this.name = name;
    this.pkg = pkg;
  }

  public Package getPackage() {
    return pkg;
  }

  public String toString() {
    return name;
  }
}
