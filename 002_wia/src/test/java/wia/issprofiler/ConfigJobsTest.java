/*
 * Tests the package's pattern and property services through the test host. Patterns get numbered
 * keys, and removing one needs the current load id. Saving writes the config files, and a property
 * unknown in memory is read from the file.
 */
package wia.issprofiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static wia.issprofiler.HostFixture.get;
import static wia.issprofiler.HostFixture.invoke;

import com.wm.data.IData;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigJobsTest {

  @BeforeClass
  public static void load() throws Exception {
    HostFixture.load();
  }

  private static Properties read(String file) throws Exception {
    Properties p = new Properties();
    InputStream in = new FileInputStream(new File(HostFixture.CONFIG, file));
    p.load(in);
    in.close();
    return p;
  }

  /**
   * Flattens patternList into key=pattern texts, so both keys and order are compared.
   */
  private static String[] patterns(IData out) {
    IData[] list = (IData[]) get(out, "patternList");
    String[] text = new String[list.length];
    for (int i = 0; i < list.length; i++) {
      text[i] = get(list[i], "key") + "=" + get(list[i], "pattern");
    }
    return text;
  }

  @Test
  public void patternsAreKeyedRemovedUnderTheirLoadIdAndSaved() throws Exception {
    invoke("wia.issprofiler.pkg_exclusion:loadPatterns");
    invoke("wia.issprofiler.pkg_exclusion:setPatterns", "newPattern", "Wm*");
    // A blank pattern adds no item: only #1 and #2 follow.
    invoke("wia.issprofiler.pkg_exclusion:setPatterns", "newPattern", " ");
    IData out = invoke("wia.issprofiler.pkg_exclusion:setPatterns", "newPattern", "Default");
    assertArrayEquals(new String[] { "#1=Wm*", "#2=Default" }, patterns(out));

    String loadId = (String) get(invoke("wia.issprofiler.pkg_exclusion:getPatterns"), "patternLoadId");
    // With the load id still current the removal passes without a message, and the new pattern
    // takes #3, not the freed #1.
    out = invoke("wia.issprofiler.pkg_exclusion:setPatterns", "removePatternKeyList", new String[] { "#1" },
        "patternLoadId", loadId, "newPattern", "Tmp*");
    assertNull(get(out, "message"));
    assertArrayEquals(new String[] { "#2=Default", "#3=Tmp*" }, patterns(out));

    invoke("wia.issprofiler.pkg_exclusion:savePatterns");
    // Saving joins the patterns with colons in key order.
    assertEquals("Default:Tmp*", read("admin.cnf").getProperty("package.exclude.patterns"));

    Thread.sleep(5);
    // Reloading renumbers the patterns from #1, and the load id kept from before is refused:
    // nothing is removed and the message says why.
    invoke("wia.issprofiler.pkg_exclusion:loadPatterns");
    // Here removePatternKeyList is one string rather than an array.
    out = invoke("wia.issprofiler.pkg_exclusion:setPatterns", "removePatternKeyList", "#1", "patternLoadId", loadId);
    assertTrue((String) get(out, "message"), ((String) get(out, "message")).startsWith("Invalid pattern Internal Load Id."));
    assertArrayEquals(new String[] { "#1=Default", "#2=Tmp*" }, patterns(out));
  }

  @Test
  public void propertiesAreSavedAndAMissingNameIsReReadFromTheFile() throws Exception {
    invoke("wia.issprofiler.properties:setProperty", "name", "sample.interval", "value", "60");
    invoke("wia.issprofiler.properties:save");
    Properties saved = read("issprof.cnf");
    assertEquals("60", saved.getProperty("sample.interval"));

    // The file is edited directly; edited.by.hand, unknown to the services, is read from it, the
    // saved value stays, and a name in neither gives no value.
    saved.setProperty("edited.by.hand", "yes");
    OutputStream out = new FileOutputStream(new File(HostFixture.CONFIG, "issprof.cnf"));
    saved.store(out, null);
    out.close();
    assertEquals("yes", get(invoke("wia.issprofiler.properties:getProperty", "name", "edited.by.hand"), "value"));
    assertEquals("60", get(invoke("wia.issprofiler.properties:getProperty", "name", "sample.interval"), "value"));
    assertNull(get(invoke("wia.issprofiler.properties:getProperty", "name", "missing"), "value"));
  }
}
