/*
 * Checks that to_csv:writeToFile flattens a snapshot's nested invocation tree into one CSV row per
 * invocation. The test builds two root invocations, one of them with a child, and writes them with
 * headers into a fresh temporary folder. It then reads the file back and compares the rows. Node
 * ids are given depth-first from 1, and each row carries its parent's id, which is 0 for a root.
 */
package wia.issprofiler.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static wia.issprofiler.HostFixture.doc;
import static wia.issprofiler.HostFixture.invoke;

import com.wm.data.IData;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import wia.issprofiler.HostFixture;

public class ToCsvTest {

  @BeforeClass
  public static void load() throws Exception {
    HostFixture.load();
  }

  /**
   * Each invocation has the same counts and times, so rows differ only in service, caller and ids;
   * a null caller comes out as an empty quoted column.
   */
  private static IData invocation(String service, String caller, IData children) {
    return doc("@service", service, "@calling-service", caller, "@call-count", "2", "@exception-count", "0",
        "@elapsed-ms", "10", "@cpu-ns", "5000", "child-invocations", children);
  }

  @Test
  public void writesOneRowPerInvocationWithItsParentNodeId() throws Exception {
    IData nested = doc("invocation", new IData[] { invocation("b:svc", "a:svc", null) });
    IData counters = doc("@sample-key", "k1", "@server-name", "prod1", "@sample-begin-time", "t0",
        "@sample-end-time", "t1",
        "invocation", new IData[] { invocation("a:svc", null, nested), invocation("c:svc", null, null) });
    File dir = Files.createTempDirectory("csv").toFile();

    invoke("wia.issprofiler.export.to_csv:writeToFile", "targetFileName", "snap.csv", "dir", dir.getPath(),
        "withHeaders", "true", "snapshot", doc("service-counters", counters));

    List<String> rows = Files.readAllLines(new File(dir, "snap.csv").toPath());
    // One header row plus the three invocations.
    assertEquals(4, rows.size());
    assertTrue(rows.get(0), rows.get(0).startsWith("\"Node Id\",\"Parent Node Id\",\"Sample Key\","));
    // Depth-first order: a:svc is 1, its child b:svc is 2 with parent 1 and caller a:svc, then the
    // second root c:svc is 3 with parent 0.
    assertEquals(Arrays.asList(
        "\"1\",\"0\",\"k1\",\"prod1\",\"t0\",\"t1\",\"a:svc\",\"\",\"2\",\"0\",\"10\",\"5000\",\"\",\"\",\"\",\"\"",
        "\"2\",\"1\",\"k1\",\"prod1\",\"t0\",\"t1\",\"b:svc\",\"a:svc\",\"2\",\"0\",\"10\",\"5000\",\"\",\"\",\"\",\"\"",
        "\"3\",\"0\",\"k1\",\"prod1\",\"t0\",\"t1\",\"c:svc\",\"\",\"2\",\"0\",\"10\",\"5000\",\"\",\"\",\"\",\"\""),
        rows.subList(1, 4));
  }
}
