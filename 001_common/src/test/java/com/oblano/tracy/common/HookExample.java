package com.oblano.tracy.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Example: a class loader that hands the bytes of each class it defines to
 * ClassLoaderTransformationHelper.beforeDefineClassCall, and defines the bytes that come back. With
 * -Dtracy.config naming a file whose trace.classes covers StringOfItems, its methods log their entry.
 */
public class HookExample {

  /** Defines the classes under its prefix itself; leaves the others to its parent. */
  public static class HookLoader extends ClassLoader {
    private final String m_prefix;

    public HookLoader(String prefix) {
      super(HookExample.class.getClassLoader());
      m_prefix = prefix;
    }

    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      if (!name.startsWith(m_prefix)) {
        return super.loadClass(name, resolve);
      }
      synchronized (getClassLoadingLock(name)) {
        Class<?> loaded = findLoadedClass(name);
        if (loaded == null) {
          byte[] bytes = readClassBytes(name);
          byte[] defined = ClassLoaderTransformationHelper.beforeDefineClassCall(this, name, bytes, 0,
              bytes.length, null);
          loaded = defineClass(name, defined, 0, defined.length);
        }
        return loaded;
      }
    }

    private byte[] readClassBytes(String name) throws ClassNotFoundException {
      try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
        if (in == null) {
          throw new ClassNotFoundException(name);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
          bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
      } catch (IOException e) {
        throw new ClassNotFoundException(name, e);
      }
    }
  }

  public static void main(String[] args) throws Exception {
    Class<?> items = new HookLoader("com.oblano.amabr.util.").loadClass("com.oblano.amabr.util.StringOfItems");
    Object patterns = items.getConstructor(String.class, String.class).newInstance("a*:b*", ":");
    System.out.println("count() = " + items.getMethod("count").invoke(patterns));
  }
}
