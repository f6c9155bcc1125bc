// Stand-in for the IS host: a console server, not the real one. In a server folder (the working folder)
// it loads packages/NAME (NAME is the first argument, WiaServiceProfiler by default), then reads lines
// "folder.sub:service key=value ..." from standard input, invokes each in one client session and prints
// the output pipeline; at the end of input it unloads the package.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ConsoleHost {
  private static final Session session = new Session();

  public static void main(String[] args) throws Exception {
    String name = args.length > 0 ? args[0] : "WiaServiceProfiler";
    PackageManager.loadPackage(name);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      String[] words = line.trim().split("\\s+");
      if (words[0].length() == 0 || words[0].startsWith("#")) continue;
      IData pipeline = IDataFactory.create();
      IDataCursor c = pipeline.getCursor();
      for (int i = 1; i < words.length; i++) {
        int eq = words[i].indexOf('=');
        String key = eq < 0 ? words[i] : words[i].substring(0, eq);
        String value = eq < 0 ? "" : words[i].substring(eq + 1);
        Object given = IDataUtil.get(c, key);
        if (given == null) {
          IDataUtil.put(c, key, value);
        } else {
          // A key given twice becomes a list.
          String[] before = IDataUtil.getStringArray(c, key);
          String[] list = new String[before.length + 1];
          System.arraycopy(before, 0, list, 0, before.length);
          list[before.length] = value;
          IDataUtil.put(c, key, list);
        }
      }
      System.out.println("> " + words[0]);
      try {
        System.out.println(invoke(words[0], pipeline));
      } catch (Exception e) {
        System.out.println("error: " + e);
      }
    }
    PackageManager.unloadPackage(name);
  }

  /** Invokes a service named folder:service for this host's one client session. */
  public static IData invoke(String service, IData pipeline) throws Exception {
    Service.setSession(session);
    try {
      return Service.invoke(service, pipeline);
    } finally {
      Service.setSession(null);
    }
  }
}
