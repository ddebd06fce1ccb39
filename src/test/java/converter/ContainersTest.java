/*
 * Exercises whole-container conversions end to end: project files with their package roots,
 * folders converted in place or elsewhere, zipped ptx archives, a DTS project layout, direction
 * autodetection and the refusal messages. Fixtures are written into a JUnit temporary directory by
 * the small helpers here: script builds one-procedure OTX text and zip packs name/text pairs. Most
 * tests go through CommandLine.run and check that the printed text holds no FAIL. Others call
 * FileConverter.convert directly. Results are checked on disk by file existence, content fragments
 * and sorted archive entry names.
 */
package converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import converter.FileConverter.ConvertDirection;

class ContainersTest {

    /**
     * Inserted after the default namespace to mark a script as old-style; autodetectionRules shows
     * it picks the old-script direction unless an EditorVersion of 4.x says otherwise.
     */
    private static final String OLD_NS = " xmlns:s=\"http://www.softing.com/OTX/softingExtensions/SoftingCore\"";

    /** A script with one procedure; old OTX scripts are told apart by a Softing extension namespace. */
    private static String script(String name, String procedure, boolean old) {
        // Attribute values are concatenated without escaping, so name and procedure must not
        // contain quotes or angle brackets; e.g. script("A", "main", false) gives an ISO-namespace
        // otx with id i1, package p and one procedure p1 named main.
        return "<otx xmlns=\"http://iso.org/OTX/1.0.0\"" + (old ? OLD_NS : "") + " id=\"i1\" name=\"" + name
                + "\" package=\"p\"><procedures><procedure id=\"p1\" name=\"" + procedure + "\"/></procedures></otx>";
    }

    private static Path write(Path file, String text) throws IOException {
        // Creates missing parent folders so fixtures can be written at nested paths such as
        // lib/L.otx; returns the written path so calls can be chained into other expressions.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /** Zips name/text pairs. */
    private static Path zip(Path file, String... entries) throws IOException {
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            // Arguments come in name/text pairs, so an odd count fails with an index exception on
            // the last name; texts are stored as UTF-8.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static List<String> entries(Path archive) throws IOException {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            // Names are sorted so assertions compare against a fixed list whatever order the
            // converter wrote them in; String order puts uppercase before lowercase, which is why
            // Iso.stxp precedes a/Other.stx in the expected lists.
            List<String> names = new ArrayList<>();
            Collections.list(zip.entries()).forEach(e -> names.add(e.getName()));
            Collections.sort(names);
            return names;
        }
    }

    private static String entry(Path archive, String name) throws IOException {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            // getEntry returns null for an absent name, so a missing entry ends in an exception
            // from getInputStream rather than an assertion message.
            return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void projectFileConvertsItsFolderAndRewritesRootsAndLists(@TempDir Path dir) throws Exception {
        Path proj = dir.resolve("proj");
        write(proj.resolve("A.otx"), script("A", "main", true));
        write(proj.resolve("B.otx"), script("B", "other", true));
        write(proj.resolve("T.otxt"), "A\n");
        write(dir.resolve("lib/L.otx"), script("L", "other", true));
        Path otxp = write(proj.resolve("P.otxp"), "<project>\n  <root path=\".\"/>\n  <additional_package_roots>\n"
                + "    <additional_package_root path=\"sub\"/>\n    <additional_package_root path=\"../lib\"/>\n"
                + "  </additional_package_roots>\n  <tests><test file=\"T.otxt\"/></tests>\n</project>\n");
        Path out = dir.resolve("out");

        // With a destination given, the scripts, the test file and the converted project file
        // P.stxp all land in out.
        String printed = CommandLine.run(otxp.toString(), out.toString());

        assertFalse(printed.contains("FAIL"), printed);
        assertTrue(Files.readString(out.resolve("A.stx")).contains("http://www.softing.com/SOTX/3.0.0"));
        assertTrue(Files.exists(out.resolve("B.stx")));
        assertTrue(Files.exists(out.resolve("T.stxt")));
        assertTrue(Files.exists(dir.resolve("lib_converted/L.stx")));
        String stxp = Files.readString(out.resolve("P.stxp"));
        // The expected text fixes the rewritten root list exactly: CRLF line ends, an eight-space
        // indent on each root, ../lib renamed to ../lib_converted, and sub unchanged.
        assertTrue(stxp.contains("  <additional_package_roots>\r\n"
                + "        <additional_package_root path=\"sub\"/>\r\n"
                + "        <additional_package_root path=\"../lib_converted\"/>\r\n"
                + "  </additional_package_roots>"), stxp);
        assertTrue(stxp.contains("<test file=\"T.stxt\"/>"), stxp);
    }

    @Test
    void librariesBesideTheProjectNamedLikeItAreConvertedBesideThem(@TempDir Path dir) throws Exception {
        Path otxp = write(dir.resolve("proj/P.otxp"), "<project>\n  <root path=\".\"/>\n  <additional_package_roots>\n"
                + "    <additional_package_root path=\"../projlib/L.otxp\"/>\n"
                + "    <additional_package_root path=\"../proj_ext\"/>\n  </additional_package_roots>\n</project>\n");
        write(dir.resolve("projlib/L.otxp"), "<project>\n  <root path=\".\"/>\n</project>\n");
        write(dir.resolve("projlib/L.otx"), script("L", "other", true));
        write(dir.resolve("proj_ext/E.otx"), script("E", "other", true));

        String printed = CommandLine.run(otxp.toString(), dir.resolve("out").toString());

        assertFalse(printed.contains("FAIL"), printed);
        assertTrue(Files.exists(dir.resolve("projlib_converted/L.stx")));
        assertTrue(Files.exists(dir.resolve("proj_ext_converted/E.stx")));
        String stxp = Files.readString(dir.resolve("out/P.stxp"));
        assertTrue(stxp.contains("path=\"../projlib_converted/L.stxp\"/>") && stxp.contains("path=\"../proj_ext_converted\"/>"),
                stxp);
    }

    @Test
    void folderIsConvertedInPlaceWithBackup(@TempDir Path dir) throws Exception {
        Path src = dir.resolve("scripts");
        write(src.resolve("A.otx"), script("A", "main", false));
        write(src.resolve("my_pkg/B.otx"), script("B", "other", false));

        String printed = CommandLine.run(src.toString());

        assertFalse(printed.contains("FAIL"), printed);
        assertTrue(Files.exists(src.resolve("A.stx")));
        assertTrue(Files.exists(src.resolve("mypkg/B.stx")));
        assertFalse(Files.exists(src.resolve("A.otx")));
        assertTrue(Files.exists(dir.resolve("scripts_backup/my_pkg/B.otx")));
        assertFalse(Files.exists(dir.resolve("scripts_converted")));
    }

    @Test
    void folderGivenAsItsOwnDestinationIsConvertedInPlaceWithBackup(@TempDir Path dir) throws Exception {
        Path src = dir.resolve("scripts");
        String original = script("A", "main", false);
        write(src.resolve("A.otx"), original);
        write(src.resolve("notes.txt"), "kept");

        String printed = CommandLine.run(src.toString(), src.resolve(".").toString());

        assertFalse(printed.contains("FAIL"), printed);
        assertTrue(Files.exists(src.resolve("A.stx")));
        assertEquals("kept", Files.readString(src.resolve("notes.txt")));
        assertEquals(original, Files.readString(dir.resolve("scripts_backup/A.otx")));
    }

    @Test
    void folderWithoutBackupKeepsNoOriginals(@TempDir Path dir) throws Exception {
        Path src = dir.resolve("scripts");
        write(src.resolve("A.otx"), script("A", "main", false));

        // as the window passes it with its Backup box unticked and no destination
        FileConverter.convert(src.toString(), "", true, ConvertDirection.AUTODETECT, null, true, false, null);

        assertTrue(Files.exists(src.resolve("A.stx")));
        assertEquals(List.of(src), Files.list(dir).toList());
        assertEquals(List.of(src.resolve("A.stx")), Files.list(src).toList());
    }

    @Test
    void archiveInFolderWithoutBackupIsReplacedWithoutWarnings(@TempDir Path dir) throws Exception {
        Path src = dir.resolve("scripts");
        write(src.resolve("A.otx"), script("A", "main", false));
        zip(Files.createDirectories(src).resolve("Iso.ptx"), "index.xml", "<CATALOG/>", "B.otx", script("B", "main", false));
        Path report = dir.resolve("report.xml");

        // Unlike the call above, the destination is null here and a report file path is given; the
        // report is read back below.
        FileConverter.convert(src.toString(), null, true, ConvertDirection.AUTODETECT, null, true, true, report.toString());

        assertEquals(List.of(src.resolve("A.stx"), src.resolve("Iso.ptxs")), Files.list(src).sorted().toList());
        assertFalse(Files.readString(report).contains("WARNING"), Files.readString(report));
    }

    @Test
    void archiveThatFailsCompletelyIsKeptAndTheFolderFails(@TempDir Path dir) throws Exception {
        Path src = dir.resolve("scripts");
        zip(Files.createDirectories(src).resolve("Bad.ptx"), "B.otx", "<otx");

        assertThrows(ConversionError.class, () -> FileConverter.convert(src.toString(), null, true,
                ConvertDirection.AUTODETECT, null, true, false, null));

        assertTrue(Files.exists(src.resolve("Bad.ptx")));
    }

    @Test
    void oldPtxBecomesPtxsWithIndexFromNdx(@TempDir Path dir) throws Exception {
        Path ptx = zip(dir.resolve("Demo.ptx"), "Demo.otxp", "<project>\n  <root path=\".\"/>\n</project>\n",
                "pk/A.otx", script("A", "main", true), "pk/A.otxh", "h",
                "Demo.ndx", "p Demo.otxp\r\ns pk/A.otx\r\nh pk/A.otxh\r\nnospace\r\n");

        String printed = CommandLine.run(ptx.toString());

        assertFalse(printed.contains("FAIL"), printed);
        Path ptxs = dir.resolve("Demo.ptxs");
        assertEquals(List.of("Demo.stxp", "index.xml", "pk/A.stx"), entries(ptxs));
        // Whitespace between tags is removed so the comparison does not depend on the writer's
        // indentation.
        String index = entry(ptxs, "index.xml").replaceAll(">\\s+<", "><");
        assertTrue(index.contains("<CATALOG><SHORT-NAME>Demo</SHORT-NAME><ADMIN-DATA/><ABLOCKS>"
                + "<ABLOCK><SHORT-NAME/><FILES><FILE>Demo.stxp</FILE></FILES></ABLOCK>"
                + "<ABLOCK><SHORT-NAME/><FILES><FILE>pk/A.stx</FILE></FILES></ABLOCK></ABLOCKS></CATALOG>"), index);
        assertFalse(Files.exists(dir.resolve("ptx_tmp")));
    }

    @Test
    void isoPtxBecomesPtxsNamingTheMainScriptAndConvertsBack(@TempDir Path dir) throws Exception {
        String index = "<CATALOG><SHORT-NAME>Iso</SHORT-NAME></CATALOG>";
        Path ptx = zip(dir.resolve("Iso.ptx"), "index.xml", index,
                "a/b/Main.otx", script("Main", "main", false), "a/Other.otx", script("Other", "other", false));

        String printed = CommandLine.run(ptx.toString());

        assertFalse(printed.contains("FAIL"), printed);
        Path ptxs = dir.resolve("Iso.ptxs");
        assertEquals(List.of("Iso.stxp", "a/Other.stx", "a/b/Main.stx", "index.xml"), entries(ptxs));
        assertTrue(entry(ptxs, "Iso.stxp").contains("<root path=\".\"/>\n  <start script=\"a.b.Main\"/>\n</project>"));
        assertEquals(index, entry(ptxs, "index.xml"));

        Path out = Files.createDirectory(dir.resolve("out"));
        printed = CommandLine.run(ptxs.toString(), out.toString());

        assertFalse(printed.contains("FAIL"), printed);
        Path back = out.resolve("Iso.ptx");
        assertEquals(List.of("a/Other.otx", "a/b/Main.otx", "index.xml"), entries(back));
        assertTrue(entry(back, "a/b/Main.otx").contains("xmlns=\"http://iso.org/OTX/1.0.0\""));
    }

    @Test
    void dtsProjectWritesStxAndRewrittenHmi(@TempDir Path dir) throws Exception {
        write(dir.resolve("otx/pk/A.otx"), script("A", "main", true));
        write(dir.resolve("hmi/sub/S.mnc"), "run pk/A.otx of D.otxp with L.otxt");
        write(dir.resolve("hmi/keep.txt"), "A.otx");
        // m_dtsProjectPath is a static field shared by every test, so it is pointed at the
        // temporary folder only for this call and restored in finally.
        File saved = FileConverter.m_dtsProjectPath;
        try {
            // the call the README shows
            FileConverter.m_dtsProjectPath = dir.toFile();
            FileConverter.convert(dir.toString(), null, false, ConvertDirection.DTS_TO_STX, null, false, null);
        } finally {
            FileConverter.m_dtsProjectPath = saved;
        }

        assertTrue(Files.readString(dir.resolve("stx/pk/A.stx")).contains("http://www.softing.com/SOTX/3.0.0"));
        assertEquals("run pk/A.stx of D.stxp with L.stxt", Files.readString(dir.resolve("hmi_stx/sub/S.mnc")));
        assertEquals("A.otx", Files.readString(dir.resolve("hmi_stx/keep.txt")));
        assertTrue(Files.exists(dir.resolve("hmi/sub/S.mnc")));
    }

    @Test
    void autodetectionRules(@TempDir Path dir) throws Exception {
        Map<Path, ConvertDirection> expected = new LinkedHashMap<>();
        // stx, stxp and ptxs convert back to ISO, and a.PTXS shows the extension check ignores
        // case.
        for (String name : new String[] {"a.stx", "a.stxp", "a.PTXS"}) {
            expected.put(write(dir.resolve(name), ""), ConvertDirection.STX_TO_ISO);
        }
        expected.put(write(dir.resolve("a.otxp"), ""), ConvertDirection.SOFTING_OTX_TO_STX);
        expected.put(write(dir.resolve("ns.otx"), script("A", "main", true)), ConvertDirection.SOFTING_OTX_TO_STX);
        String version = "<otx xmlns=\"http://iso.org/OTX/1.0.0\">\n<metaData><data key=\"EditorVersion\">"
                + "Softing Version %s</data></metaData>\n</otx>";
        // An EditorVersion of 2.5 gives the old-script direction, while 4.1 gives ISO_OTX_TO_STX
        // even when the old namespace is present. An archive holding an .ndx counts as old and one
        // holding index.xml as ISO.
        expected.put(write(dir.resolve("v2.otx"), String.format(version, "2.5")), ConvertDirection.SOFTING_OTX_TO_STX);
        expected.put(write(dir.resolve("v4.otx"), String.format(version, "4.1")), ConvertDirection.ISO_OTX_TO_STX);
        expected.put(write(dir.resolve("v4ns.otx"), String.format(version, "4.1").replace("<otx", "<otx" + OLD_NS)),
                ConvertDirection.ISO_OTX_TO_STX);
        expected.put(write(dir.resolve("iso.otx"), script("A", "main", false)), ConvertDirection.ISO_OTX_TO_STX);
        expected.put(zip(dir.resolve("old.ptx"), "x.ndx", ""), ConvertDirection.SOFTING_OTX_TO_STX);
        expected.put(zip(dir.resolve("iso.ptx"), "index.xml", ""), ConvertDirection.ISO_OTX_TO_STX);
        // Any .stx inside a folder, even beside an ISO script, sends it back to ISO. An .otxt
        // alone, or an old script one level down, makes a folder old-style, and a folder with only
        // an ISO script is ISO.
        Path stxDir = dir.resolve("d1");
        write(stxDir.resolve("a.stx"), "");
        write(stxDir.resolve("b/c.stx"), "");
        write(stxDir.resolve("d.otx"), script("A", "main", false));
        expected.put(stxDir, ConvertDirection.STX_TO_ISO);
        expected.put(write(dir.resolve("d2/L.otxt"), "").getParent(), ConvertDirection.SOFTING_OTX_TO_STX);
        expected.put(write(dir.resolve("d3/x/A.otx"), script("A", "main", true)).getParent().getParent(),
                ConvertDirection.SOFTING_OTX_TO_STX);
        expected.put(write(dir.resolve("d4/A.otx"), script("A", "main", false)).getParent(),
                ConvertDirection.ISO_OTX_TO_STX);
        expected.put(write(dir.resolve("a.txt"), ""), null);
        expected.put(dir.resolve("missing.otx"), null);

        for (Map.Entry<Path, ConvertDirection> e : expected.entrySet()) {
            assertEquals(e.getValue(), FileConverter.detectProjectType(e.getKey().toString(), null),
                    e.getKey().getFileName().toString());
        }
    }

    @Test
    void refusalsPrintTheirMessageAndFail(@TempDir Path dir) throws Exception {
        Path binary = write(dir.resolve("x.otxb"), "");
        Path unknown = write(dir.resolve("x.txt"), "");
        String[][] cases = {
            {"does not exist!", dir.resolve("missing.otx").toString()},
            {"can only be executed by the RT", "-softing_otx_to_stx", binary.toString()},
            {"is of unknown type!", "-stx_to_iso", unknown.toString()},
            {"Could not detect project type of", unknown.toString()},
        };
        for (String[] c : cases) {
            // copyOfRange drops the message at index 0 and passes only the arguments; run
            // returning at all shows each refusal prints its ERROR and FAIL lines rather than
            // throwing out of main.
            String printed = CommandLine.run(Arrays.copyOfRange(c, 1, c.length));
            assertTrue(printed.contains("ERROR: ") && printed.contains(c[0]), printed);
            assertTrue(printed.contains("=============FAIL==========="), printed);
        }
    }
}
