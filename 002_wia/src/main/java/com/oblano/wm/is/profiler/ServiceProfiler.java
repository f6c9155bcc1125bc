package com.oblano.wm.is.profiler;

import com.oblano.profiler.tracer.AbstractInvocationProfiler;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * The profiler of the host's service invocations. It measures with the JVM's per-thread CPU time,
 * which gives the CPU nanoseconds the snapshots carry; that library is loaded once, when this class
 * loads, and a failure is kept as the load error.
 */
public class ServiceProfiler extends AbstractInvocationProfiler {
  private static final Throwable m_libraryLoadError = loadLibrary();
  private static volatile boolean m_isActive = false;
  private static volatile String m_serverName = null;
  private static volatile String m_licenseKey = null;

  private static Throwable loadLibrary() {
    try {
      ThreadMXBean threads = ManagementFactory.getThreadMXBean();
      if (!threads.isCurrentThreadCpuTimeSupported()) {
        return new UnsupportedOperationException("This JVM does not measure the CPU time of a thread.");
      }
      if (!threads.isThreadCpuTimeEnabled()) {
        threads.setThreadCpuTimeEnabled(true);
      }
      return null;
    } catch (Throwable t) {
      return t;
    }
  }

  public static boolean isLibraryLoaded() {
    return m_libraryLoadError == null;
  }

  public static Throwable getLibraryLoadError() {
    return m_libraryLoadError;
  }

  /** Starts profiling, registered under serverName. */
  public static void activate(String serverName) {
    m_serverName = serverName;
    m_isActive = true;
  }

  public static void deactivate() {
    m_isActive = false;
  }

  public static boolean isActive() {
    return m_isActive;
  }

  /** The name the profiler was last activated with. */
  public static String getServerName() {
    return m_serverName;
  }

  public static void setLicenseKey(String key) {
    m_licenseKey = key;
  }

  public static LicenseInfo getLicenseInfo() {
    return new LicenseInfo(m_licenseKey);
  }
}
