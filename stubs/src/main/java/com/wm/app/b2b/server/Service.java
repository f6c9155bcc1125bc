// Stand-in for the IS host API: invokes services, and knows the service and client session of the
// current invocation. Not the real server's class.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;
import com.wm.util.Debug;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Service {
  private static Session session = null;
  private static NSNode current = null;
  private static final List<IData> solutions = new ArrayList<IData>();

  /** The session of the client the current invocation runs for, null when none. */
  public static Session getSession() {
    return session;
  }

  static void setSession(Session clientSession) {
    session = clientSession;
  }

  /** The service being invoked; its package is the package that holds the service. */
  public static NSNode getServiceEntry() {
    return current;
  }

  /** The entries handed to the host's admin UI through wm.server.ui:addSolution. */
  public static synchronized List<IData> getSolutions() {
    return new ArrayList<IData>(solutions);
  }

  /**
   * Runs the host's own wm.server.ui:addSolution, or a package's Java service: the static method svc(IData)
   * of the class ifc, found through the loaded packages. Returns the pipeline.
   */
  public static IData doInvoke(String ifc, String svc, IData input) throws Exception {
    if ("wm.server.ui".equals(ifc) && "addSolution".equals(svc)) {
      return addSolution(input);
    }
    for (Package pkg : PackageManager.getPackages()) {
      Method method;
      try {
        method = Class.forName(ifc, true, pkg.getClassLoader()).getMethod(svc, IData.class);
      } catch (ClassNotFoundException e) {
        continue;
      } catch (NoSuchMethodException e) {
        break;
      }
      NSNode caller = current;
      current = new NSNode(ifc + ":" + svc, pkg);
      try {
        method.invoke(null, input);
        return input;
      } catch (InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof Error) throw (Error) cause;
        throw (Exception) cause;
      } finally {
        current = caller;
      }
    }
    throw new ServiceException("Service not found: " + ifc + ":" + svc);
  }

  /** Invokes a service named folder:service. */
  static IData invoke(String name, IData input) throws Exception {
    int colon = name.lastIndexOf(':');
    if (colon < 0) throw new ServiceException("Not a service name: " + name);
    return doInvoke(name.substring(0, colon), name.substring(colon + 1), input);
  }

  // Takes the service named by "callback", invokes it, and keeps the entry it returns.
  private static IData addSolution(IData input) throws Exception {
    String callback = IDataUtil.getString(input.getCursor(), "callback");
    if (callback == null) throw new ServiceException("addSolution: missing callback");
    IData entry = invoke(callback, IDataFactory.create());
    synchronized (Service.class) {
      solutions.add(entry);
    }
    Debug.log(4, "UI", "solution " + entry);
    return input;
  }
}
