// Stand-in for the IS host API: an access control list, the user groups it allows and denies. Not the
// real server's class.
package com.wm.app.b2b.server;

import java.util.Arrays;

public class ACLGroup {
  private final String name;
  private final String[] allowed;
  private final String[] denied;

  public ACLGroup(String name, String[] allowed, String[] denied) {
    this.name = name;
    this.allowed = allowed;
    this.denied = denied;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return name + " allowed=" + Arrays.toString(allowed) + " denied=" + Arrays.toString(denied);
  }
}
