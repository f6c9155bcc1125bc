// Stand-in for the IS host API: the host's access control lists, kept in memory. Not the real server's
// class.
package com.wm.app.b2b.server;

import com.wm.util.Debug;
import java.util.HashMap;
import java.util.Map;

public class ACLManager {
  private static final Map<String, ACLGroup> groups = new HashMap<String, ACLGroup>();
  private static final Map<String, String> nodeAcls = new HashMap<String, String>();

  public static synchronized ACLGroup getGroup(String name) {
    return groups.get(name);
  }

  public static synchronized void addGroup(ACLGroup group) {
    groups.put(group.getName(), group);
    Debug.log(4, "ACL", "group " + group);
  }

  public static synchronized void setAclGroup(String node, String acl) {
    nodeAcls.put(node, acl);
    Debug.log(4, "ACL", node + " -> " + acl);
  }

  /** The ACL set on a node, or null. */
  public static synchronized String getAclGroup(String node) {
    return nodeAcls.get(node);
  }
}
