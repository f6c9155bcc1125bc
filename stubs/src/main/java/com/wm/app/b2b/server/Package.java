// Stand-in for the IS host API: a loaded package with its manifest and the class loader of its code. Not
// the real server's class.
package com.wm.app.b2b.server;

import java.util.Properties;

public class Package {
  private final String name;
  private final Properties manifest;
  private final ClassLoader classLoader;

  Package(String name, Properties manifest, ClassLoader classLoader) {
    this.name = name;
    this.manifest = manifest;
    this.classLoader = classLoader;
  }

  public String getName() {
    return name;
  }

  /** A value of the package's manifest, such as its version. */
  public String getProperty(String key) {
    return manifest.getProperty(key);
  }

  ClassLoader getClassLoader() {
    return classLoader;
  }
}
