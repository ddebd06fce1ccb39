/*
 * Checks that a type unknown to the schema is reported when the source is validated and again for
 * the converted result, which keeps the type unchanged. The source is a minimal ISO script built
 * inline, with one assignment whose term is MadeUpTerm.
 */
package converter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaTest {

    @Test
    void madeUpTypeIsReportedInSourceAndResult(@TempDir Path dir) throws Exception {
        Path source = dir.resolve("Made.otx");
        Files.writeString(source, "<otx xmlns=\"http://iso.org/OTX/1.0.0\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" id=\"i1\" name=\"Made\" package=\"p\">"
                + "<procedures><procedure id=\"p1\" name=\"main\"><realisation><flow>"
                + "<action id=\"a1\"><realisation xsi:type=\"Assignment\">"
                + "<result xsi:type=\"StringVariable\" name=\"s\"/><term xsi:type=\"MadeUpTerm\"/>"
                + "</realisation></action></flow></realisation></procedure></procedures></otx>");

        String printed = CommandLine.run("-iso_otx_to_stx", source.toString(), dir.toString());

        // cvc-elt.4.2 is the XML Schema validator's code for an xsi:type it cannot resolve.
        assertTrue(printed.contains("Source script is not valid: cvc-elt.4.2: Cannot resolve 'MadeUpTerm'"), printed);
        // The result is still written despite the invalid source, with the type copied as is.
        assertTrue(Files.readString(dir.resolve("Made.stx")).contains("xsi:type=\"MadeUpTerm\""));
        assertTrue(printed.contains("Converted script is invalid: "), printed);
        // The FAIL banner marks the whole run as failed.
        assertTrue(printed.contains("=============FAIL==========="), printed);
    }
}
