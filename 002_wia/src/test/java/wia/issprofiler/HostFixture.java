package wia.issprofiler;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import com.wm.app.b2b.server.ConsoleHost;
import com.wm.app.b2b.server.PackageManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import java.io.File;
import java.nio.file.Files;

/**
 * The server folder of the tests (the working folder) with the package laid out as the host expects,
 * loaded once in the stand-in host, and calls made as the host's client.
 */
public class HostFixture {
  public static final String PACKAGE = "WiaServiceProfiler";
  public static final File CONFIG = new File("packages/" + PACKAGE + "/config");

  public static synchronized void load() throws Exception {
    if (PackageManager.getPackage(PACKAGE) != null) return;
    CONFIG.mkdirs();
    File shipped = new File("../../package");
    Files.copy(new File(shipped, "manifest.properties").toPath(), new File(CONFIG.getParentFile(), "manifest.properties").toPath(), REPLACE_EXISTING);
    Files.copy(new File(shipped, "config/admin.cnf").toPath(), new File(CONFIG, "admin.cnf").toPath(), REPLACE_EXISTING);
    new File(CONFIG, "issprof.cnf").delete();
    PackageManager.loadPackage(PACKAGE);
  }

  /** A document of the given keys and values. */
  public static IData doc(Object... keysAndValues) {
    IData doc = IDataFactory.create();
    IDataCursor c = doc.getCursor();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      IDataUtil.put(c, (String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return doc;
  }

  /** Invokes a service, named folder:service, with a pipeline of the given keys and values. */
  public static IData invoke(String service, Object... keysAndValues) throws Exception {
    return ConsoleHost.invoke(service, doc(keysAndValues));
  }

  public static Object get(IData doc, String key) {
    return IDataUtil.get(doc.getCursor(), key);
  }
}
