// Stand-in for the IS host API: a cursor on a pipeline document. Not the real server's class.
package com.wm.data;

public interface IDataCursor {
  /** Adds the key with its value at the end of the document, or replaces the value of a key already there. */
  void insertAfter(String key, Object value);

  /** Releases the cursor; it can't be used afterwards. */
  void destroy();
}
