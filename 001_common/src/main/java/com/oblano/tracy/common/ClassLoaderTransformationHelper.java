/*
 * Supplies the bytes a class loader is about to define, passing them through a transformer fetched
 * lazily from the located configuration. Each call copies the requested slice, and a failed
 * transformation falls back to that untransformed copy.
 */
package com.oblano.tracy.common;

import java.security.ProtectionDomain;

public class ClassLoaderTransformationHelper {
  private static volatile IClassTransformer m_classTransformer = null;
  private static volatile boolean m_isTransformerInitialized = false;

  public static byte[] beforeDefineClassCall(ClassLoader loader, String name,
                                             byte[] data, int offset, int length,
                                             ProtectionDomain protectionDomain) {
    // Unsynchronized check on the volatile flag; the synchronized initializer re-checks it.
    if (!m_isTransformerInitialized) {
      initializeTransformer();
    }

    // The transformer receives exactly the requested slice, starting at index zero.
    byte[] classBytes = new byte[length];
    System.arraycopy(data, offset, classBytes, 0, length);

    if (m_classTransformer == null) {
      return classBytes;
    } else {
      try {
        return m_classTransformer.transformedClassBytes(loader, name, classBytes);
      } catch (Throwable t) {
        t.printStackTrace();
        TracyLog.error("Error transforming class " + name + ':');
        return classBytes;
      }
    }
  }

  private static synchronized void initializeTransformer() {
    if (!m_isTransformerInitialized) {
      ITracyConfiguration tracyConfiguration = ConfigurationLocator.getConfiguration();
      // With no configuration, the flag stays false, so later calls retry the lookup.
      if (tracyConfiguration != null) {
        m_classTransformer = tracyConfiguration;
        m_isTransformerInitialized = (m_classTransformer != null);
      }
    }
  }
}
