// Stand-in for the IS host API: the session of a client of the host. Not the real server's class.
package com.wm.app.b2b.server;

import com.wm.util.Values;

public class Session extends Values {
}
