// Stand-in for the IS host API: the failure of a service. Not the real server's class.
package com.wm.app.b2b.server;

public class ServiceException extends Exception {
  public ServiceException(String message) {
    super(message);
  }

  public ServiceException(Throwable cause) {
    super(cause);
  }
}
