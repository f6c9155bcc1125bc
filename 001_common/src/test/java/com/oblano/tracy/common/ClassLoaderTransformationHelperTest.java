/*
 * Tests ClassLoaderTransformationHelper.beforeDefineClassCall through four cases. While no
 * configuration file exists, it returns the requested slice of bytes. Classes under a configured
 * prefix are instrumented so their methods log their entry. Other classes come back byte for byte,
 * and a failed transformation is logged and the slice returned.
 */
package com.oblano.tracy.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The helper keeps the configuration once it finds one, so the cases run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClassLoaderTransformationHelperTest {
  /**
   * Sixteen bytes that are no class file, so each returned slice is checked against
   * Arrays.copyOfRange.
   */
  private static final byte[] DATA = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };

  private static byte[] define(String name, byte[] data, int offset, int length) {
    return ClassLoaderTransformationHelper.beforeDefineClassCall(null, name, data, offset, length, null);
  }

  /**
   * Captures what the code writes to System.err, where TracyLog writes, and restores the stream
   * even when the code throws.
   */
  private static String stderrOf(Runnable run) {
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setErr(new PrintStream(out, true));
    try {
      run.run();
    } finally {
      System.setErr(err);
    }
    return out.toString();
  }

  @Test
  public void a_untilTheConfigurationExistsTheSliceComesBackUnchanged() throws Exception {
    System.clearProperty(ConfigurationLocator.CONFIG_PROPERTY);
    assertArrayEquals(Arrays.copyOfRange(DATA, 4, 14), define("com.example.Traced", DATA, 4, 10));

    // The temporary file is deleted at once, so the property names a path with no file and the
    // slice still comes back although the class is under the later prefix.
    File config = File.createTempFile("tracy", ".properties");
    config.delete();
    System.setProperty(ConfigurationLocator.CONFIG_PROPERTY, config.getPath());
    assertArrayEquals(Arrays.copyOfRange(DATA, 2, 5), define("com.oblano.amabr.util.X", DATA, 2, 3));

    Files.write(config.toPath(), "trace.classes=com.oblano.amabr.util.\n".getBytes());
    // HookLoader defines StringOfItems itself, so its bytes pass through the hook; the class
    // differs from the test's own StringOfItems, hence the calls by reflection.
    final Class<?> items = new HookExample.HookLoader("com.oblano.amabr.util.")
        .loadClass("com.oblano.amabr.util.StringOfItems");
    String log = stderrOf(new Runnable() {
      public void run() {
        try {
          Object list = items.getConstructor(String.class, String.class).newInstance("a:b", ":");
          assertEquals(2, items.getMethod("count").invoke(list));
        } catch (Exception e) {
          throw new AssertionError(e);
        }
      }
    });
    // The logged names join the dotted class name, the method name and its descriptor.
    assertTrue(log, log.contains("TRACY enter com.oblano.amabr.util.StringOfItems.<init>(Ljava/lang/String;Ljava/lang/String;)V"));
    assertTrue(log, log.contains("TRACY enter com.oblano.amabr.util.StringOfItems.count()I"));
  }

  @Test
  public void b_aClassOutsideThePrefixesComesBackByteForByte() throws Exception {
    byte[] bytes = Files.readAllBytes(new File(ClassLoaderTransformationHelper.class
        .getResource("ClassLoaderTransformationHelper.class").toURI()).toPath());
    // The helper's own class lies outside com.oblano.amabr.util., the only traced prefix.
    assertArrayEquals(bytes, define("com.oblano.tracy.common.ClassLoaderTransformationHelper", bytes, 0, bytes.length));
  }

  @Test
  public void c_aFailingTransformationLogsAndReturnsTheSlice() {
    final byte[][] result = new byte[1][];
    String log = stderrOf(new Runnable() {
      public void run() {
        // DATA is under the prefix but cannot be parsed as a class, so the transformation fails.
        result[0] = define("com.oblano.amabr.util.Broken", DATA, 1, 6);
      }
    });
    assertArrayEquals(Arrays.copyOfRange(DATA, 1, 7), result[0]);
    assertTrue(log, log.contains("TRACY ERROR: Error transforming class com.oblano.amabr.util.Broken:"));
  }
}
