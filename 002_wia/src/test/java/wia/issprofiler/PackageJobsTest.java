/*
 * Tests the package in the test host: version numbers from the manifest, and the ACL and solution
 * entry that startup makes. It also covers starting and stopping the profiler, its state across an
 * unload and load of the package, and a licence check that refuses every key.
 */
package wia.issprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static wia.issprofiler.HostFixture.get;
import static wia.issprofiler.HostFixture.invoke;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

public class PackageJobsTest {
  /**
   * The ACL that startup creates and assigns to both service folders.
   */
  private static final String ACL = "WiaServiceProfilers";

  @BeforeClass
  public static void load() throws Exception {
    HostFixture.load();
  }

  @Test
  public void versionComesFromTheManifest() throws Exception {
    IData info = invoke("wia.issprofiler.about:getInfo");
    assertEquals("1.0", get(info, "version"));
    // The major and minor parts of "1.0" come back as numbers, 1 and 0.
    assertEquals(1, get(info, "version_major"));
    assertEquals(0, get(info, "version_minor"));
  }

  @Test
  public void startupMadeTheAclAndRegisteredTheSolution() throws Exception {
    assertNotNull(ACLManager.getGroup(ACL));
    assertEquals(ACL, ACLManager.getAclGroup("wia.issprofiler"));
    assertEquals(ACL, ACLManager.getAclGroup("wia.pub.issprofiler"));
    // The startup and shutdown services keep the Internal ACL, not the package's own, though they
    // sit in the package folder.
    assertEquals("Internal", ACLManager.getAclGroup("wia.issprofiler.admin:startup"));
    assertEquals("Internal", ACLManager.getAclGroup("wia.issprofiler.admin:shutdown"));

    List<IData> solutions = Service.getSolutions();
    // The package's entry is the one registered last.
    IData entry = solutions.get(solutions.size() - 1);
    assertEquals("issprofiler", get(entry, "name"));
    assertEquals("Service Profiler", get(entry, "text"));
    assertEquals("../WiaServiceProfiler", get(entry, "url"));
    assertEquals("Service Profiler", get(entry, "target"));
  }

  @Test
  public void initializeLeavesAnExistingAclAlone() throws Exception {
    // Initialize keeps a folder's ACL it finds set; the last line puts the package ACL back for
    // the other tests.
    ACLManager.setAclGroup("wia.pub.issprofiler", "Other");
    invoke("wia.issprofiler.admin:initialize");
    assertEquals("Other", ACLManager.getAclGroup("wia.pub.issprofiler"));
    ACLManager.setAclGroup("wia.pub.issprofiler", ACL);
  }

  @Test
  public void profilerStartsWithAServerNameOrHostAndPortAndStops() throws Exception {
    IData started = invoke("wia.issprofiler.admin:start", "serverName", "prod1");
    assertEquals("prod1", get(started, "registered"));
    assertEquals(Boolean.TRUE, get(invoke("wia.issprofiler.admin:getStatus"), "isStarted"));

    // Without serverName, the profiler registers under the host's server name and port 5555,
    // reported as both default and registered.
    String hostAndPort = ServerAPI.getServerName() + ":5555";
    started = invoke("wia.issprofiler.admin:start");
    assertEquals(hostAndPort, get(started, "default"));
    assertEquals(hostAndPort, get(started, "registered"));

    invoke("wia.issprofiler.admin:stop");
    IData status = invoke("wia.issprofiler.admin:getStatus");
    assertEquals(Boolean.FALSE, get(status, "isStarted"));
    // Stopping clears isStarted only; the CPU time library stays loaded and no load error is
    // reported.
    assertEquals(Boolean.TRUE, get(status, "isLoaded"));
    assertNull(get(status, "stackTrace"));
  }

  @Test
  public void unloadingThePackageStopsTheProfilerAndLoadingStartsItsServices() throws Exception {
    // Reloading the package leaves the profiler stopped and registers one more solution entry.
    int registered = Service.getSolutions().size();
    invoke("wia.issprofiler.admin:start", "serverName", "prod1");
    PackageManager.unloadPackage(HostFixture.PACKAGE);
    PackageManager.loadPackage(HostFixture.PACKAGE);
    assertEquals(Boolean.FALSE, get(invoke("wia.issprofiler.admin:getStatus"), "isStarted"));
    assertEquals(registered + 1, Service.getSolutions().size());
  }

  @Test
  public void theLicenceCheckRefusesEveryKey() throws Exception {
    // A blank key counts as none installed.
    invoke("wia.issprofiler.licensing:setLicenseKey", "key", " ");
    IData info = (IData) get(invoke("wia.issprofiler.licensing:getLicenseInfo"), "LicenseInfo");
    assertEquals(Boolean.FALSE, get(info, "isValid"));
    assertEquals("No license key is installed.", get(info, "statusMessage"));

    // Any other key is refused as not valid, and no customer name is returned.
    invoke("wia.issprofiler.licensing:setLicenseKey", "key", "ABCD-1234-EFGH");
    info = (IData) get(invoke("wia.issprofiler.licensing:getLicenseInfo", "resetSVTTop", "true"), "LicenseInfo");
    assertEquals(Boolean.FALSE, get(info, "isValid"));
    assertEquals("The license key is not valid.", get(info, "statusMessage"));
    assertNull(get(info, "customerName"));
  }
}
