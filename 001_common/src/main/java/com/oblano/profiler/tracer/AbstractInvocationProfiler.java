package com.oblano.profiler.tracer;

import java.util.Date;

public abstract class AbstractInvocationProfiler {

  /**
   * What the licence check found for a key. The key format is the maker's and is not known here, so
   * the check refuses every key: the info is never valid, and its error status says why.
   */
  public static class LicenseInfo {
    private final Throwable m_errorStatus;

    public LicenseInfo(String key) {
      if (key == null || key.trim().length() == 0) {
        m_errorStatus = new Exception("No license key is installed.");
      } else {
        m_errorStatus = new Exception("The license key is not valid.");
      }
    }

    public boolean isValid() {
      return m_errorStatus == null;
    }

    public Throwable getErrorStatus() {
      return m_errorStatus;
    }

    public String getCustomerName() {
      return "";
    }

    public boolean isExpirable() {
      return false;
    }

    public Date getExpirationDate() {
      return null;
    }

    public boolean isEvaluation() {
      return false;
    }

    public boolean isStandardLevel() {
      return false;
    }

    public boolean isEnterpriseLevel() {
      return false;
    }

    public boolean isUnlimitedServiceVolume() {
      return false;
    }

    public long getServicesVolume() {
      return 0;
    }

    public long getAccountableNodeTopCount() {
      return 0;
    }

    public void resetAccountableNodeTopCount() {
    }
  }
}
