// Stand-in for the IS host API: the packages the host has loaded from packages/ of its working folder.
// Not the real server's class.
package com.wm.app.b2b.server;

import com.wm.data.IDataFactory;
import com.wm.util.Debug;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PackageManager {
  private static final Map<String, Package> packages = new LinkedHashMap<String, Package>();

  /** A loaded package, or null. */
  public static synchronized Package getPackage(String name) {
    return packages.get(name);
  }

  static synchronized List<Package> getPackages() {
    return new ArrayList<Package>(packages.values());
  }

  /**
   * Loads packages/NAME: reads its manifest.properties, opens its code/classes and code/jars/*.jar,
   * and runs the services its manifest lists as startup_services.
   */
  public static Package loadPackage(String name) throws Exception {
    File dir = new File("packages", name);
    Properties manifest = new Properties();
    InputStream in = new FileInputStream(new File(dir, "manifest.properties"));
    try {
      manifest.load(in);
    } finally {
      in.close();
    }
    List<URL> code = new ArrayList<URL>();
    code.add(new File(dir, "code/classes").toURI().toURL());
    File[] jars = new File(dir, "code/jars").listFiles();
    for (int i = 0; jars != null && i < jars.length; i++) {
      code.add(jars[i].toURI().toURL());
    }
    Package pkg = new Package(name, manifest,
        new URLClassLoader(code.toArray(new URL[0]), PackageManager.class.getClassLoader()));
    synchronized (PackageManager.class) {
      packages.put(name, pkg);
    }
    Debug.log(4, "PKG", "loaded " + name + " version " + pkg.getProperty("version"));
    runServices(pkg, "startup_services");
    return pkg;
  }

  /** Runs the package's shutdown_services and unloads it. */
  public static void unloadPackage(String name) {
    Package pkg = getPackage(name);
    if (pkg != null) {
      runServices(pkg, "shutdown_services");
      synchronized (PackageManager.class) {
        packages.remove(name);
      }
      Debug.log(4, "PKG", "unloaded " + name);
    }
  }

  // A failing startup or shutdown service is logged, and the others still run.
  private static void runServices(Package pkg, String key) {
    String list = pkg.getProperty(key);
    if (list == null) return;
    for (String service : list.split(",")) {
      try {
        Service.invoke(service.trim(), IDataFactory.create());
      } catch (Exception e) {
        Debug.log(1, "PKG", key + " " + service.trim() + " failed: " + e);
      }
    }
  }
}
