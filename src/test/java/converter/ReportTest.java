/*
 * Drives the command line with -xmlreport and parses the report it writes to check where the
 * report lands, its Status and its groups. The tests vary how the report's place is found: no path
 * given, a file name beside the source, a bare relative name, a folder name, and a folder
 * converted in place. report() first asserts that the file exists, so a missing report fails with
 * its path rather than a parse error. convertGroup finds the INFO group of the converted script,
 * so warnings and failures are checked against that group.
 */
package converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The XML report of the command line (-xmlreport [path]).
 */
class ReportTest {
    // An ISO script that writes the Util type ListIndexOfAny with the core prefix: source
    // validation warns, the result (sotx:ListIndicesOf) is valid.
    private static final String WARN_SCRIPT = "src/test/resources/report/Warn.otx";

    /**
     * The factory is not namespace aware; the report's tags are matched by plain name below.
     */
    private static Element report(Path file) throws Exception {
        assertTrue(Files.isRegularFile(file), "no report at " + file);
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
    }

    /** The INFO group whose FILE names the conversion of a script. */
    private static Element convertGroup(Element conversion) {
        // getElementsByTagName searches all descendants, not only direct children; the first INFO
        // whose first FILE begins with "Convert " is returned.
        for (int i = 0; i < conversion.getElementsByTagName("INFO").getLength(); i++) {
            Element info = (Element) conversion.getElementsByTagName("INFO").item(i);
            if (info.getElementsByTagName("FILE").item(0).getTextContent().startsWith("Convert ")) {
                return info;
            }
        }
        throw new AssertionError("no INFO group of a converted file");
    }

    /** A working folder whose path has capital letters, as on a case-sensitive file system. */
    private static Path work(Path tmp) throws Exception {
        // createDirectory throws if Work already exists, so each test calls this once per temp
        // folder.
        return Files.createDirectory(tmp.resolve("Work"));
    }

    @Test
    void reportWithoutPathHoldsTheSourceWarningInTheFileGroup(@TempDir Path out) throws Exception {
        // With -xmlreport and no path, the report is expected as report.xml in the output folder.
        String printed = CommandLine.run("-iso_otx_to_stx", WARN_SCRIPT, out.toString(), "-xmlreport");

        // Even though the conversion warns, nothing is printed to the console when a report is
        // written.
        assertEquals("", printed);
        assertTrue(Files.isRegularFile(out.resolve("Warn.stx")));
        Element conversion = report(out.resolve("report.xml"));
        assertEquals("Conversion", conversion.getTagName());
        // The status text is compared exactly: a warning alone gives "Completed with warnings",
        // not failure.
        assertEquals("Completed with warnings", conversion.getAttribute("Status"));
        Element group = convertGroup(conversion);
        assertTrue(group.getElementsByTagName("FILE").item(0).getTextContent().endsWith("Warn.stx"));
        assertTrue(group.getElementsByTagName("WARNING").item(0).getTextContent().contains("ListIndexOfAny"));
        // FAIL is counted over the whole report, so no group may record a failure.
        assertEquals(0, conversion.getElementsByTagName("FAIL").getLength());
    }

    @Test
    void missingSourceGivesAFailedReportBesideTheSource(@TempDir Path dir) throws Exception {
        // The report option comes before the source and names a bare file; with no output path
        // given, the report is expected in the source's folder.
        String printed = CommandLine.run("-xmlreport", "rep.xml", dir.resolve("Missing.otx").toString());

        assertFalse(printed.contains("FAIL"), "the banner is left out when a report is written");
        Element conversion = report(dir.resolve("rep.xml"));
        assertEquals("Conversion failed.", conversion.getAttribute("Status"));
        Element fail = (Element) conversion.getElementsByTagName("FAIL").item(0);
        // The message names the missing file, so the match uses "Missing.otx does not exist".
        assertTrue(fail.getElementsByTagName("ERRORMESSAGE").item(0).getTextContent().contains("Missing.otx does not exist"));
    }

    @Test
    void relativeOutputFileGetsTheReportBesideIt() throws Exception {
        // A bare file name has no parent; both files land in the working directory.
        Path out = Path.of("ReportTest-out.stx");
        Path rep = Path.of("ReportTest-rep.xml");
        // Both files land in the process working directory, outside any temp folder, so finally
        // removes them even when an assertion fails.
        try {
            CommandLine.run("-iso_otx_to_stx", WARN_SCRIPT, out.toString(), "-xmlreport", rep.toString());

            assertTrue(Files.isRegularFile(out));
            assertEquals("Completed with warnings", report(rep).getAttribute("Status"));
        } finally {
            Files.deleteIfExists(out);
            Files.deleteIfExists(rep);
        }
    }

    @Test
    void failedScriptGivesAFailedReportWhereTheResultGoes(@TempDir Path tmp) throws Exception {
        Path work = work(tmp);
        Path bad = work.resolve("Bad.otx");
        // Renaming ListIndexOfAny to ListIndexOfAnny leaves a type that makes the converted script
        // fail validation, as asserted below.
        Files.writeString(bad, Files.readString(Path.of(WARN_SCRIPT)).replace("ListIndexOfAny", "ListIndexOfAnny"));
        Path out = Files.createDirectory(work.resolve("out"));

        // The run fails, yet the report is still expected in the output folder and nothing is
        // printed.
        String printed = CommandLine.run("-iso_otx_to_stx", bad.toString(), out.toString(), "-xmlreport");

        assertEquals("", printed);
        Element conversion = report(out.resolve("report.xml"));
        assertEquals("Conversion failed.", conversion.getAttribute("Status"));
        // FAIL is looked up inside the conversion group, so the failure must be recorded against
        // that script.
        Element fail = (Element) convertGroup(conversion).getElementsByTagName("FAIL").item(0);
        assertTrue(fail.getTextContent().contains("Converted script is invalid"));
    }

    @Test
    void folderWithCapitalsGetsTheReportInPlace(@TempDir Path tmp) throws Exception {
        Path folder = Files.createDirectory(work(tmp).resolve("MyFolder"));
        Files.copy(Path.of(WARN_SCRIPT), folder.resolve("Warn.otx"));

        // A lone folder argument converts in place: the source ends up in a sibling folder with a
        // _backup suffix and the result and report inside the folder.
        CommandLine.run(folder.toString(), "-xmlreport");

        // The expected path keeps the capitals of Work and MyFolder, so a lowercased path would
        // miss on a case-sensitive file system.
        assertTrue(Files.isRegularFile(tmp.resolve("Work/MyFolder_backup/Warn.otx")));
        assertTrue(Files.isRegularFile(folder.resolve("Warn.stx")));
        assertEquals("Completed with warnings", report(folder.resolve("report.xml")).getAttribute("Status"));
    }

    @Test
    void folderAsReportPathGetsReportXmlInside(@TempDir Path tmp) throws Exception {
        Path out = work(tmp).resolve("out");
        Files.createDirectories(out.resolve("reports"));

        // "reports" is resolved against the output folder, not the working directory, and because
        // it is an existing folder the report is written inside it as report.xml.
        CommandLine.run("-iso_otx_to_stx", WARN_SCRIPT, out.toString(), "-xmlreport", "reports");

        assertEquals("Completed with warnings", report(out.resolve("reports").resolve("report.xml")).getAttribute("Status"));
    }
}
