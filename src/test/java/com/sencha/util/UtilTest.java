/*
 * Checks the util rules that options and settings rest on: Configuration's layered loading and
 * ${...} references, Converter's text-to-type conversions and their failures, and Version and
 * VersionRange comparison and range arithmetic. The Configuration test writes its cfg and JSON
 * files to a temporary folder; the other tests build their inputs inline.
 */
package com.sencha.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sencha.exceptions.ExConvert;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration, conversion and version rules that options and build environments rest on.
 */
public class UtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configurationLoadsLayersWithPrefixesAndResolvesReferences() throws Exception {
        File base = tmp.newFile("base.cfg"), user = tmp.newFile("user.cfg"), json = tmp.newFile("app.json");
        Files.write(base.toPath(), "app.dir=/work\napp.out=${app.dir}/build\nname=base\n".getBytes());
        Files.write(user.toPath(), "name=user\nextra=${ name }-x\n".getBytes());
        Files.write(json.toPath(), "{\"js\": [{\"path\": \"app.js\"}], \"theme\": \"neptune\"}".getBytes());

        // base sets name=base first; the later layers are loaded on top of it.
        Configuration config = Configuration.read(base);
        // Adds only keys not yet present, so user's name=user is dropped and extra is added.
        config.loadNewProperties(user);
        // The JSON is flattened under the "app" prefix, with array indexes as path parts:
        // js[0].path becomes app.js.0.path.
        config.loadJson(json, "app");
        // Loads base again, with each key put under "pfx.".
        config.load(false, "pfx", base);
        // References are resolved only after all layers have loaded, so ${app.dir} and ${ name }
        // take their final values.
        config.evaluatePropertyReferences();

        // ${app.dir}/build with app.dir=/work gives /work/build.
        assertEquals("/work/build", config.get("app.out"));
        assertEquals("base", config.get("name"));              // new-only load keeps the first value
        // Spaces inside ${ name } are ignored, and name is "base", so extra becomes "base-x".
        assertEquals("base-x", config.get("extra"));
        assertEquals("app.js", config.get("app.js.0.path"));
        assertEquals("neptune", config.get("app.theme"));
        assertEquals("/work", config.get("pfx.app.dir"));
        // A reference to an unknown key is left in the text as it was.
        assertEquals("${missing}/a", config.evaluatePropertyReferences("${missing}/a"));
        assertEquals(Integer.valueOf(3), Converter.convert("3", Integer.class));
        config.set("count", "42");
        // A typed get converts the stored text "42" to an Integer.
        assertEquals(Integer.valueOf(42), config.get("count", Integer.class));
    }

    @Test
    public void convertersParseEachTypeAndRefuseBadText() {
        // "TRUE" is accepted for boolean regardless of case.
        assertEquals(Boolean.TRUE, Converter.convert("TRUE", boolean.class));
        assertEquals(Byte.valueOf((byte) 7), Converter.convert("7", byte.class));
        assertEquals(Short.valueOf((short) -2), Converter.convert("-2", Short.class));
        // 1L << 40 is 1099511627776, beyond the int range.
        assertEquals(Long.valueOf(1L << 40), Converter.convert(String.valueOf(1L << 40), long.class));
        assertEquals(1.5f, Converter.convert("1.5", float.class), 0f);
        // Spaces around the number are ignored.
        assertEquals(2.25, Converter.convert(" 2.25 ", Double.class), 0);
        assertEquals(new File("a/b"), Converter.convert("a/b", File.class));
        assertEquals("12", Converter.convert(12, String.class));
        // Arrays are converted element by element: {"1","2"} becomes {1, 2}.
        int[] ints = Converter.convert(new String[] {"1", "2"}, int[].class);
        assertEquals(2, ints[1]);
        Integer[] out = new Integer[1];
        // tryConvert infers the type from the array, writes the result into out[0] and returns
        // whether it succeeded.
        assertTrue(Converter.tryConvert("5", out));
        assertEquals(Integer.valueOf(5), out[0]);
        assertFalse(Converter.tryConvert("five", new Integer[1]));
        // convert throws ExConvert, whose message holds the text it refused.
        try {
            Converter.convert("maybe", Boolean.class);
            fail("converted maybe");
        } catch (ExConvert expected) {
            assertTrue(expected.getMessage().contains("maybe"));
        }
    }

    @Test
    public void versionsCompareByPartsAndRangesIntersect() {
        // Trailing zero parts do not count: 4.2 equals 4.2.0.0.
        assertEquals(new Version("4.2"), new Version("4.2.0.0"));
        // Parts compare as numbers, so 10 > 9, although "4.10" sorts before "4.9" as text.
        assertTrue(new Version("4.10").isGreaterThan("4.9"));
        assertTrue(new Version("3.1.2").isLessThan(new Version("3.2")));
        // Only the first 2 parts, 5 and 0, are compared.
        assertTrue(new Version("5.0.1").hasSamePartialVersion(new Version("5.0.7"), 2));
        assertNull(Version.parse(""));
        assertTrue(Version.NEG_INFINITY.isLessThan("0"));
        assertTrue(Version.POS_INFINITY.isGreaterThan("999"));

        // Both ends are inclusive, as the two checks below show.
        VersionRange range = new VersionRange("4.1", "4.2.9");
        assertTrue(range.contains(new Version("4.1")));
        assertTrue(range.contains(new Version("4.2.9")));
        assertFalse(range.contains(new Version("4.3")));
        // The intersection runs from the higher low end to the lower high end: 4.2 to 4.2.9.
        assertEquals(new VersionRange("4.2", "4.2.9"), range.intersect(new VersionRange("4.2", "5")));
        // Ranges with no version in common intersect to null.
        assertNull(range.intersect(new VersionRange("5", "6")));
        assertFalse(range.intersects(VersionRange.atLeast(new Version("5"))));
        // upTo(4.1) meets the range at its own low end, 4.1, which both include.
        assertTrue(range.intersects(VersionRange.upTo(new Version("4.1"))));
        assertTrue(VersionRange.ALL.exceeds(range));
        // Any range exceeds a null range.
        assertTrue(range.exceeds(null));
        assertEquals("[4.1 - 4.2.9]", range.toPrettyString());
    }
}
