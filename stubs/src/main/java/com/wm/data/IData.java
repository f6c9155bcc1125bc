// Stand-in for the IS host API: a pipeline document. Not the real server's class.
package com.wm.data;

public interface IData {
  IDataCursor getCursor();
}
