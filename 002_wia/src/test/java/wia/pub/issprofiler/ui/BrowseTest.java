/*
 * Drives three UI services, browseSnapshot, browseRunningServices and codeCoverage, through
 * HostFixture.invoke and checks what they give back. The generated tree scripts are run under node
 * against a minimal dTree whose add() records its arguments, so each tree row is compared as a
 * JSON array of those arguments. Within a tree test, only the first generateTreeScript call passes
 * source and config. The later page, server and node-detail calls pass only a page number, a mask
 * or an id, and still read the same tree, so the order of calls in each test matters. The whole
 * class is skipped when node can't be started.
 */
package wia.pub.issprofiler.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static wia.issprofiler.HostFixture.doc;
import static wia.issprofiler.HostFixture.get;
import static wia.issprofiler.HostFixture.invoke;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import wia.issprofiler.HostFixture;

public class BrowseTest {
  /**
   * The two icon arguments of every service row with the default icon.
   */
  private static final String ISV = "\"images/tree_service.gif\",\"images/tree_service.gif\"";
  /**
   * The two icon arguments of every thread row.
   */
  private static final String ITH = "\"images/tree_thread.gif\",\"images/tree_thread.gif\"";
  /**
   * The server row that begins every page: id 0, parent -1, the server name and the sample key.
   */
  private static final String SERVER = "[0,-1,\"prod1\",\"../server.dsp?id=0\",\"s1\",\"bs_detail\"]";
  /**
   * Parses the fixture's sample times and is the same mask later handed to
   * getServerFormattedDetails, so the formatted text matches the input.
   */
  private static final SimpleDateFormat MASK = new SimpleDateFormat("yyyy-MM-dd HH:mm");

  @BeforeClass
  public static void load() throws Exception {
    HostFixture.load();
  }

  /** An invocation with its counts and times, plus the given keys and values. */
  private static IData invocation(String service, long calls, long exceptions, long elapsed, Object... more) {
    // With the fixed defaults, 2500000 CPU nanos show up in the details as 3ms and 3000000 as 3ms.
    IData inv = doc("PackageName", "P_" + service, "ServiceName", service, "CallCount", calls,
        "ExceptionCount", exceptions, "OwnElapsedMillis", 2L, "OwnCPUNanos", 2500000L,
        "WithChildrenElapsedMillis", elapsed, "WithChildrenCPUNanos", 3000000L);
    IDataCursor c = inv.getCursor();
    // more must hold key/value pairs with String keys; an odd length throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < more.length; i += 2) {
      // put replaces a key already there, so an extra pair can override a default.
      IDataUtil.put(c, (String) more[i], more[i + 1]);
    }
    return inv;
  }

  /**
   * With pageSize 1 the snapshot tree puts one root, with its children, on each page.
   */
  private static IData config(int pageSize) {
    return doc("objectName", "d", "serverPageURL", "../server.dsp", "servicePageURL", "../svc.dsp",
        "imagesFolder", "images/", "pageSize", pageSize);
  }

  /**
   * listKey names the list the service under test reads: RootInvocations, RunningThreads or
   * PackagesCoverage.
   */
  private static IData source(String listKey, IData[] list) throws Exception {
    return doc("SampleKey", "s1", "ServerName", "prod1", "SampleBeginTime", MASK.parse("2026-12-01 10:00"),
        "SampleEndTime", MASK.parse("2026-12-01 11:30"), listKey, list);
  }

  /** Runs the script under node with a minimal dTree and document, and gives the rows it added as JSON. */
  private static String rowsOf(String script) throws Exception {
    Process node;
    try {
      node = new ProcessBuilder("node").redirectErrorStream(true).start();
    } catch (java.io.IOException e) {
      // assumeNoException throws, so the test is skipped rather than failed; the return only
      // satisfies the compiler.
      Assume.assumeNoException("node is needed to run the script", e);
      return null;
    }
    OutputStream in = node.getOutputStream();
    // Each dTree.add call pushes its arguments as one array, and document.write is ignored. After
    // the script has run, the prelude prints rows as JSON.
    in.write(("var rows=[];function dTree(n){this.icon={};}"
        + "dTree.prototype.setImagesFolder=function(f){};"
        + "dTree.prototype.add=function(){rows.push([].slice.call(arguments));};"
        + "var document={write:function(t){}};\n" + script
        + "\nconsole.log(JSON.stringify(rows));").getBytes("UTF-8"));
    // Closing node's input ends the program text, so node runs it and exits.
    in.close();
    InputStream out = node.getInputStream();
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    // Reading to the end before waitFor keeps node from blocking on a full output pipe; errors are
    // merged into this text.
    for (int b; (b = out.read()) >= 0; ) {
      text.write(b);
    }
    // A non-zero exit code fails with node's output, including any script error, as the message.
    assertEquals(text.toString(), 0, node.waitFor());
    return text.toString().trim();
  }

  private static String script(IData out) {
    return (String) get(out, "script");
  }

  /**
   * A key missing from the service's output gives null in its slot.
   */
  private static String[] details(String folder, String id, String... keys) throws Exception {
    IData out = invoke(folder + ":getServiceDetails", "id", id);
    String[] values = new String[keys.length];
    for (int i = 0; i < keys.length; i++) {
      values[i] = (String) get(out, keys[i]);
    }
    return values;
  }

  /**
   * A page outside 1..pageCount must fail with a ServiceException naming the page; returning
   * normally fails the test.
   */
  private static void assertPageRefused(String folder, int page) throws Exception {
    try {
      invoke(folder + ":generateTreeScript", "pageNumber", page);
      fail("page " + page + " was given");
    } catch (ServiceException e) {
      assertTrue(e.toString(), e.toString().contains("Invalid page number: " + page));
    }
  }

  @Test
  public void snapshotTreeDeclaresItsVariablesPagesAndGivesNodeDetails() throws Exception {
    String ui = "wia.pub.issprofiler.ui.browseSnapshot";
    // c:fails has 2 exceptions, which gives it the exceptions overlay. d:unlicensed is flagged
    // unlicensed, so it gets the unlicensed icon, and it carries an AggregatedCount of 7.
    IData a = invocation("a:top", 1, 0, 1500, "ChildInvocations", new IData[] {
        invocation("c:fails", 3, 2, 5),
        invocation("d:unlicensed", 0, 0, 0, "IsUnlicensed", Boolean.TRUE, "AggregatedCount", 7L) });
    // A root with a CallingServiceName gets the false-root overlay; its min and max fields feed
    // the details checked for id 4.
    IData b = invocation("b:other", 1, 0, 9, "CallingServiceName", "x:caller",
        "WithChildrenElapsedMillisMin", 1L, "WithChildrenElapsedMillisMax", 9L,
        "WithChildrenCPUNanosMin", 1000000L, "WithChildrenCPUNanosMax", 9000000L);

    IData out = invoke(ui + ":generateTreeScript", "source", source("RootInvocations", new IData[] { a, b }),
        "config", config(1));
    // 1500 ms reads "1s 500ms", and one call reads "1 time" against "times" otherwise. Each URL is
    // servicePageURL with the node's id.
    assertEquals("[" + SERVER
        + ",[1,0,\"a:top\",\"../svc.dsp?id=1\",\"Called 1 time, taking 1s 500ms\",\"bs_detail\"," + ISV + ",[]]"
        + ",[2,1,\"c:fails\",\"../svc.dsp?id=2\",\"Called 3 times, taking 5ms\",\"bs_detail\"," + ISV
        + ",[\"images/overlay_exceptions.gif\"]]"
        + ",[3,1,\"d:unlicensed\",\"../svc.dsp?id=3\",\"Called 0 times, taking 0ms\",\"bs_detail\","
        + "\"images/tree_unlicensed_service.gif\",\"images/tree_unlicensed_service.gif\",[]]]", rowsOf(script(out)));
    // pageCount comes back as text, hasNextPage as a Boolean.
    assertEquals("2", get(out, "pageCount"));
    assertEquals(Boolean.TRUE, get(out, "hasNextPage"));

    // Page 2 keeps the numbering of page 1, so b:other is node 4.
    out = invoke(ui + ":generateTreeScript", "pageNumber", 2);
    assertEquals("[" + SERVER + ",[4,0,\"b:other\",\"../svc.dsp?id=4\",\"Called 1 time, taking 9ms\",\"bs_detail\","
        + ISV + ",[\"images/overlay_false_root.gif\"]]]", rowsOf(script(out)));
    // 3 is past the last page and 0 is below the first.
    assertPageRefused(ui, 3);
    assertPageRefused(ui, 0);

    out = invoke(ui + ":getServerFormattedDetails", "dateFormatMask", "yyyy-MM-dd HH:mm");
    assertEquals("2026-12-01 10:00", get(out, "sbt"));
    assertEquals("2026-12-01 11:30", get(out, "set"));
    assertEquals("s1", get(out, "sk"));

    // For a:top, 1500 ms reads "1s 500ms" and 2500000 ns reads "3ms". Without an AggregatedCount,
    // ac reads "0", and wcemn is null because no minimum was given.
    assertArrayEquals(new String[] { "P_a:top", "1", "0", "0", "2ms", "3ms", "1s 500ms", "3ms", null },
        details(ui, "1", "pn", "cc", "ec", "ac", "oce", "ocs", "wce", "wcs", "wcemn"));
    // The id is trimmed, so " 3 " finds d:unlicensed and its AggregatedCount of 7.
    assertArrayEquals(new String[] { "7" }, details(ui, " 3 ", "ac"));
    // Millis 1 and 9 and nanos 1000000 and 9000000 all read as 1ms and 9ms.
    assertArrayEquals(new String[] { "1ms", "9ms", "1ms", "9ms" }, details(ui, "4", "wcemn", "wcemx", "wcsmn", "wcsmx"));
    // A missing id has its own message, apart from the blank-id case below.
    assertEquals("Missing mandatory parameter: 'id'.", get(invoke(ui + ":getServiceDetails"), "message"));
    assertArrayEquals(new String[] { "Invalid 'id' value: ''." }, details(ui, " ", "message"));
    assertArrayEquals(new String[] { "Invalid 'id' value: 'x'." }, details(ui, "x", "message"));
    // Valid ids cover the nodes of every page, 1 to 4, not only the current page.
    assertArrayEquals(new String[] { "'id' out of range: '0'." }, details(ui, "0", "message"));
    assertArrayEquals(new String[] { "'id' out of range: '5'." }, details(ui, "5", "message"));
  }

  @Test
  public void runningServicesTreeHasThreadNodesStackOverlaysAndRunningTimes() throws Exception {
    String ui = "wia.pub.issprofiler.ui.browseRunningServices";
    // 90000001 ms is 25 hours plus 1 ms, shown as "1d 1h 0m 0s 1ms"; the elapsed 65000 ms reads
    // "1m 5s 0ms".
    IData x = invocation("x:root", 1, 0, 65000, "IsOnStack", Boolean.TRUE, "RunningInstanceElapsedMillis", 90000001L,
        "ChildInvocations", new IData[] {
            invocation("y:leaf", 1, 1, 700, "IsOnStack", Boolean.TRUE, "IsAtTopOfStack", Boolean.TRUE,
                "RunningInstanceElapsedMillis", 700L),
            invocation("w:done", 2, 0, 4) });
    IData z = invocation("z:root", 1, 0, 3, "CallingServiceName", "x:caller", "IsAtTopOfStack", Boolean.TRUE);
    // A thread document gives a Name and its RootInvocation.
    IData[] threads = { doc("Name", "worker-1", "RootInvocation", x), doc("Name", "worker-2", "RootInvocation", z) };

    IData out = invoke(ui + ":generateTreeScript", "source", source("RunningThreads", threads), "config", config(0));
    // Thread rows have an empty URL and text and no overlay list. y:leaf's overlays come in the
    // order exceptions, on stack, top of stack.
    assertEquals("[" + SERVER + ",[1,0,\"worker-1\",\"\",\"\",\"bs_detail\"," + ITH + "]"
        + ",[2,1,\"x:root\",\"../svc.dsp?id=2\",\"Called 1 time, taking 1m 5s 0ms\",\"bs_detail\"," + ISV
        + ",[\"images/overlay_on_stack.gif\"]]"
        + ",[3,2,\"y:leaf\",\"../svc.dsp?id=3\",\"Called 1 time, taking 700ms\",\"bs_detail\"," + ISV
        + ",[\"images/overlay_exceptions.gif\",\"images/overlay_on_stack.gif\",\"images/overlay_top_of_stack.gif\"]]]",
        rowsOf(script(out)));
    assertEquals("2", get(out, "pageCount"));

    // w:done opens page 2 yet keeps parent 2, a row on page 1.
    out = invoke(ui + ":generateTreeScript", "pageNumber", 2);
    assertEquals("[" + SERVER
        + ",[4,2,\"w:done\",\"../svc.dsp?id=4\",\"Called 2 times, taking 4ms\",\"bs_detail\"," + ISV + ",[]]"
        + ",[5,0,\"worker-2\",\"\",\"\",\"bs_detail\"," + ITH + "]"
        + ",[6,5,\"z:root\",\"../svc.dsp?id=6\",\"Called 1 time, taking 3ms\",\"bs_detail\"," + ISV
        + ",[\"images/overlay_false_root.gif\"]]]", rowsOf(script(out)));
    assertPageRefused(ui, 3);

    assertEquals("2026-12-01 11:30",
        get(invoke(ui + ":getServerFormattedDetails", "dateFormatMask", "yyyy-MM-dd HH:mm"), "set"));
    assertArrayEquals(new String[] { "P_x:root", "1d 1h 0m 0s 1ms" }, details(ui, "2", "pn", "re"));
    assertArrayEquals(new String[] { "700ms" }, details(ui, "3", "re"));
    // z:root has no running time, so re is null.
    assertArrayEquals(new String[] { "1", null }, details(ui, "6", "cc", "re"));
    // Ids count thread rows too, so 1 to 6 are valid and 7 is out of range.
    assertArrayEquals(new String[] { "'id' out of range: '7'." }, details(ui, "7", "message"));
    assertArrayEquals(new String[] { "Invalid 'id' value: 'x'." }, details(ui, "x", "message"));
  }

  @Test
  public void coverageReportFormatsDatesAndPercentagesAndListsServices() throws Exception {
    String ui = "wia.pub.issprofiler.ui.codeCoverage";
    IData pkg = doc("Name", "PA", "HasServices", Boolean.TRUE, "UsedServicesList", new String[] { "a:used" },
        "UnusedServicesList", new String[] { "b:unused", "c:unused" },
        "UsedPercentage", 33.333f, "UnusedPercentage", 12.96f);
    // setAsReport hands back targetView, with the sample dates formatted by the given mask.
    IData view = (IData) get(invoke(ui + ":setAsReport", "dateFormatMask", "dd.MM.yyyy HH:mm",
        "source", source("PackagesCoverage", new IData[] { pkg })), "targetView");
    assertEquals("01.12.2026 10:00", get(view, "SampleBeginTime"));
    IData formatted = ((IData[]) get(view, "PackagesCoverage"))[0];
    assertEquals("true", get(formatted, "HasServices"));
    // 33.333 is shown with one decimal as 33.3, while 12.96 rounds to 13 with no trailing ".0".
    assertEquals("33.3", get(formatted, "UsedPercentage"));
    assertEquals("13", get(formatted, "UnusedPercentage"));

    // The listing puts used services first, then the unused ones.
    String[] expected = { "a:used=true", "b:unused=false", "c:unused=false" };
    // Each entry is a usage type and the start and end of the slice of expected it must list. any
    // gives all three, used the first, unused the last two.
    String[][] byType = { { "any", "0", "3" }, { "used", "0", "1" }, { "unused", "1", "3" } };
    for (String[] type : byType) {
      IData[] usage = (IData[]) get(invoke(ui + ":formatServicesUsage", "PackageCoverage", pkg,
          "usageType", type[0]), "ServicesUsage");
      String[] listed = new String[usage.length];
      for (int i = 0; i < usage.length; i++) {
        listed[i] = get(usage[i], "serviceName") + "=" + get(usage[i], "hasBeenUsed");
      }
      assertArrayEquals(type[0], java.util.Arrays.copyOfRange(expected, Integer.parseInt(type[1]),
          Integer.parseInt(type[2])), listed);
    }
  }
}
