/*
 * Runs the command-line converter on old-style OTX scripts without a direction option and checks
 * which direction autodetection picks and what it writes. The first test parses the written
 * Sample.stx namespace-aware and visits every element. It resolves each xsi:type prefix against
 * that element's in-scope namespaces, so converted types can be compared as "namespace#local"
 * strings. The parameterized test writes a minimal script whose metadata carries an editor
 * version, and checks that the version text decides the detected direction. Both tests use only
 * the text CommandLine.run returns and the files it leaves in a JUnit temp folder.
 */
package converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class OldOtxToStxTest {
    /**
     * Sub-namespaces such as XML append a path to SOTX, so a startsWith(SOTX) check accepts the
     * root namespace and all of them.
     */
    private static final String SOTX = "http://www.softing.com/SOTX/3.0.0";
    private static final String XML = SOTX + "/Xml";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    @Test
    void convertsOldScriptLeftToAutodetection(@TempDir Path dir) throws Exception {
        // Only a source and an output folder are passed, so the direction must come from
        // autodetection; the result takes the source's base name, so Sample.otx gives Sample.stx
        // in dir.
        String printed = CommandLine.run("src/test/resources/oldotx/Sample.otx", dir.toString());

        assertTrue(printed.contains("Autodetected direction SOFTING_OTX_TO_STX"), printed);
        // Any of these words marks a diagnostic, so a clean run prints none of them; the printed
        // text is the failure message so it shows what was said.
        assertFalse(printed.contains("ERROR") || printed.contains("Warning") || printed.contains("FAIL"), printed);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Without namespace awareness getNamespaceURI returns null and the NS lookups find
        // nothing, so every check below depends on this flag.
        dbf.setNamespaceAware(true);
        Element root = dbf.newDocumentBuilder().parse(dir.resolve("Sample.stx").toFile()).getDocumentElement();
        assertEquals(SOTX, root.getNamespaceURI());

        // every element and every xsi:type is in an STX namespace, none is left in an old one
        Set<String> types = new HashSet<>();
        // Holds the resolved type of the element that carries xml:lang; it stays null if no
        // element does, and the last one wins if several do.
        String childNodes = null;
        // The "*","*" wildcard returns all descendants in document order but not root itself,
        // whose namespace is checked just above.
        NodeList all = root.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            assertTrue(e.getNamespaceURI().startsWith(SOTX), e.getTagName());
            String type = e.getAttributeNS(XSI, "type");
            if (type.isEmpty())
                continue;
            int colon = type.indexOf(':');
            // For "x:Foo" colon is 1, prefix x is looked up and "Foo" kept; for plain "Foo" colon
            // is -1, so the default namespace is looked up and substring(0) keeps the whole name.
            String ns = e.lookupNamespaceURI(colon < 0 ? null : type.substring(0, colon));
            assertTrue(ns.startsWith(SOTX), type);
            types.add(ns + "#" + type.substring(colon + 1));
            if (e.hasAttributeNS("http://www.w3.org/XML/1998/namespace", "lang"))
                childNodes = ns + "#" + type.substring(colon + 1);
        }
        for (String t : new String[] { XML + "#GetXmlRootElement", XML + "#XmlLoadFromFile",
                XML + "#GetXmlChildElements", XML + "#CreateXmlElement", XML + "#AddXmlChildElement",
                SOTX + "/File#Write", SOTX + "/SQL#ConnectionVariable", SOTX + "/SQL#CreateConnection" })
            assertTrue(types.contains(t), t + " in " + types);

        // GetXMLChildNodes keeps its attribute
        assertEquals(XML + "#GetXmlChildElements", childNodes);

        // the declarations generated for a procedure without any come before its flow
        Element save = (Element) root.getElementsByTagNameNS(SOTX, "procedure").item(1);
        // Only element children are collected, skipping whitespace text between tags, so the list
        // is the tag order of the second procedure's realisation (index 1 in document order).
        List<String> parts = new ArrayList<>();
        for (Node n = save.getElementsByTagNameNS(SOTX, "realisation").item(0).getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                parts.add(n.getLocalName());
        // List equality checks order as well as content, so declarations must sit between
        // parameters and flow.
        assertEquals(List.of("parameters", "declarations", "flow"), parts);
    }

    /**
     * Each row pairs a version with the direction it must select; the script is otherwise
     * identical in both runs.
     */
    @ParameterizedTest
    @CsvSource({ "2.1, SOFTING_OTX_TO_STX", "4.2, ISO_OTX_TO_STX" })
    void editorVersionDecidesDirection(String version, String direction, @TempDir Path dir) throws Exception {
        Path source = dir.resolve("Editor.otx");
        // Both rows use the same ISO namespace, so the version inside the EditorVersion metadata
        // is the only input that differs between them.
        Files.writeString(source, "<otx xmlns=\"http://iso.org/OTX/1.0.0\" id=\"e1\" name=\"Editor\" package=\"p\">\n"
                + "<metaData><data key=\"EditorVersion\">OTX Studio Version " + version + "</data></metaData>\n</otx>\n");

        String printed = CommandLine.run(source.toString(), dir.toString());

        // Only the printed direction is checked; the written output is not inspected.
        assertTrue(printed.contains("Autodetected direction " + direction), printed);
    }
}
