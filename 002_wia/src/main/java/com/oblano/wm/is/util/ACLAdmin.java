package com.oblano.wm.is.util;

import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;

public class ACLAdmin {
  /** Creates the ACL in the host, allowing and denying the given user groups (null for none). */
  public static void createACL(String name, String[] allowed, String[] denied) {
    ACLManager.addGroup(new ACLGroup(name, allowed, denied));
  }
}
