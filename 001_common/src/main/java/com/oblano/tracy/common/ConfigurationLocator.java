package com.oblano.tracy.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigurationLocator {
  public static final String CONFIG_PROPERTY = "tracy.config";

  /**
   * The configuration read from the properties file named by the system property tracy.config; null
   * while that property is unset or the file does not exist.
   */
  public static ITracyConfiguration getConfiguration() {
    String fileName = System.getProperty(CONFIG_PROPERTY);
    if (fileName == null || !new File(fileName).isFile()) {
      return null;
    }
    Properties properties = new Properties();
    try {
      InputStream in = new FileInputStream(fileName);
      try {
        properties.load(in);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      TracyLog.error("Error reading " + fileName + ": " + e);
      return null;
    }
    return new TracyConfiguration(properties);
  }
}
