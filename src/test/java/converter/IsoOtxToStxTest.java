/*
 * Converts ISO OTX fixtures to STX, through the command line or FileConverter.convert, and
 * inspects the written XML with a namespace-aware DOM. Elements are found by id or by following a
 * path of child names. shortName shortens element names and xsi:type values, so expectations read
 * as plain STX names or prefix:name for extension namespaces. The sample checks how constructs
 * without a direct STX form are rewritten, such as list loops, SQL result loops and file
 * predicates. It also checks that an unconvertible command is reported as an error while the file
 * is still written.
 */
package converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class IsoOtxToStxTest {
    private static final String SOTX = "http://www.softing.com/SOTX/3.0.0";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String DATA = "src/test/resources/iso/";

    @Test
    void convertsSampleAsTheCommandLineDoes(@TempDir Path dir) throws Exception {
        String printed = CommandLine.run("-iso_otx_to_stx", DATA + "Sample.otx", dir.toString());

        // The source must pass validation, yet ValidateXml is reported as an ERROR while
        // Sample.stx is still written and parsed below.
        assertFalse(printed.contains("Source script is not valid"), printed);
        assertTrue(printed.contains("ERROR: The otx command 'ValidateXml' cannot be converted."), printed);
        Document stx = parse(dir.resolve("Sample.stx"));
        Element root = stx.getDocumentElement();
        assertEquals("otx", name(root));
        assertEquals("Converted from: 4.1", at(root, "metaData", "data").getTextContent());
        Element sig = at(byId(stx, "sig1"), "realisation");
        assertEquals("EnumerationSignature", type(sig));
        assertEquals("RED", at(sig, "elements", "element").getAttribute("name"));

        // the list ForEach becomes an index loop: i = -1; while (true) { i++; if (i >= len) { i--; break; } body }
        Element each = byId(stx, "l1");
        List<Element> outer = children((Element) each.getParentNode());
        // The counter's initialisation is the action directly before the loop, assigning -1 so the
        // first increment yields index 0.
        Element init = at(outer.get(outer.indexOf(each) - 1), "realisation", "term");
        assertEquals("IntegerLiteral -1", type(init) + " " + init.getAttribute("value"));
        Element conf = at(each, "realisation", "configuration", "realisation");
        // A pre-tested while loop whose test is a boolean literal, so only the break in its flow
        // ends it.
        assertEquals("WhileLoop false BooleanLiteral", type(conf) + " " + conf.getAttribute("isPostTested")
                + " " + type(at(conf, "test")));
        List<Element> body = children(at(each, "realisation", "flow"));
        assertEquals("Add", type(at(body.get(0), "realisation", "term")));
        Element exit = at(body.get(1), "realisation", "if");
        Element cond = at(exit, "condition", "realisation");
        // For a three-item list the counter runs 0, 1, 2, then reaches 3, which is at least the
        // length, so it is decremented back to 2 before the break.
        assertEquals("IsGreaterOrEqual ListGetLength names", type(cond) + " " + type(at(cond, "right")) + " "
                + at(cond, "right", "list").getAttribute("valueOf"));
        assertEquals("Subtract", type(at(exit, "flow", "action", "realisation", "term")));
        at(exit, "flow", "break");
        // the flow binds x to File; after the loop x is the root's XML binding again
        assertEquals("File:ReadLine", type(at(body.get(2), "realisation", "term")));
        assertEquals("Xml:ValidateXml", type(at(byId(stx, "a4"), "realisation", "term")));

        Element open = at(byId(stx, "a2"), "realisation", "term");
        // OpenFile gets readOnly true, and a5 becomes a LogicAnd of FileExists and a second
        // operand whose term is IsDirectory.
        assertEquals("File:OpenFile true", type(open) + " " + at(open, "File:readOnly").getAttribute("value"));
        Element isFile = at(byId(stx, "a5"), "realisation", "term");
        assertEquals("LogicAnd File:FileExists File:IsDirectory", type(isFile) + " "
                + type(children(isFile).get(0)) + " " + type(at(children(isFile).get(1), "term")));
        Element close = at(byId(stx, "a6"), "realisation");
        assertEquals("File:CloseFile fh", type(close) + " " + at(close, "File:file").getAttribute("valueOf"));
        Element check = at(byId(stx, "a7"), "realisation");
        assertEquals("Assert ok", type(check) + " " + at(check, "cond").getAttribute("valueOf"));

        Element connect = at(byId(stx, "a8"), "realisation", "term");
        assertEquals("SQL:CreateSQLConnection db.sqlite", type(connect) + " "
                + at(connect, "SQL:databaseSource").getAttribute("value"));
        at(connect, "SQL:databaseType");
        assertEquals("SQL:ExecuteSQLQuery", type(at(byId(stx, "a9"), "realisation", "term")));
        // each NextResult in the while test runs as one of the loop's first actions, their results end the loop
        Element rows = at(byId(stx, "l2"), "realisation");
        // The loop test becomes a boolean literal; the flow starts with NextSQLResult on rs and
        // then on rs2, and each one names its own end variable.
        assertEquals("BooleanLiteral", type(at(rows, "configuration", "realisation", "test")));
        List<Element> rowBody = children(at(rows, "flow"));
        Element next = at(rowBody.get(0), "realisation");
        Element next2 = at(rowBody.get(1), "realisation");
        String end = at(next, "SQL:end").getAttribute("name");
        assertEquals("SQL:NextSQLResult rs SQL:NextSQLResult rs2", type(next) + " " + at(next, "SQL:resultSet").getAttribute("valueOf")
                + " " + type(next2) + " " + at(next2, "SQL:resultSet").getAttribute("valueOf"));
        Element stop = at(rowBody.get(2), "realisation", "if", "condition", "realisation");
        List<Element> ends = children(at(stop, "term"));
        assertEquals("LogicNot " + end + " " + at(next2, "SQL:end").getAttribute("name"), type(stop) + " "
                + ends.get(0).getAttribute("valueOf") + " " + ends.get(1).getAttribute("valueOf"));
        assertEquals("SQL:GetSQLResultValueAsString", type(at(rowBody.get(3), "realisation", "term")));
        Element main = at(byId(stx, "p1"), "realisation");
        assertEquals("[declarations, flow]", names(main));
        // The first end variable is declared in procedure p1, whose realisation gains a
        // declarations block before its flow.
        assertEquals(end, at(main, "declarations", "variable").getAttribute("name"));

        Element decode = at(byId(stx, "a11"), "realisation", "term");
        // Decode is named StringUtil:Decode, with a UTF-8 encoding literal and its bytes given as
        // a ByteFieldValue.
        assertEquals("StringUtil:Decode UTF-8 ByteFieldValue", type(decode) + " "
                + at(decode, "StringUtil:encoding").getAttribute("value") + " " + type(at(decode, "StringUtil:bytes")));
    }

    @Test
    void scriptWithUnconvertibleCommandFailsAndKeepsItsSourceWhenOriginalsAreDeleted(@TempDir Path dir) throws Exception {
        Path source = Files.copy(Path.of(DATA + "Sample.otx"), dir.resolve("Sample.otx"));

        // A direct call throws with status CONVERSION_COMPLETED_WITH_ERRORS because of the
        // unconvertible command, yet Sample.stx is written and the source is not removed.
        ConversionError e = assertThrows(ConversionError.class, () -> FileConverter.convert(source.toString(), null, true,
                FileConverter.ConvertDirection.ISO_OTX_TO_STX, null, true, false, null));

        assertEquals(ConversionError.Status.CONVERSION_COMPLETED_WITH_ERRORS, e.getStatus());
        assertTrue(Files.exists(source) && Files.exists(dir.resolve("Sample.stx")));
    }

    @Test
    void autodetectionPicksIsoForAnOtxOfNoOldEditor(@TempDir Path dir) throws Exception {
        // Without a direction flag the output must announce ISO_OTX_TO_STX, and the converted root
        // must be in the STX namespace.
        String printed = CommandLine.run(DATA + "Sample.otx", dir.toString());

        assertTrue(printed.contains("Autodetected direction ISO_OTX_TO_STX"), printed);
        assertEquals(SOTX, parse(dir.resolve("Sample.stx")).getDocumentElement().getNamespaceURI());
    }

    @Test
    void termsOutsideWhileTestsBecomeActionsBeforeTheirAction(@TempDir Path dir) throws Exception {
        // Temporaries.otx must convert with no ERROR or FAIL, and p1 must declare three variables
        // to hold the hoisted values.
        String printed = CommandLine.run("-iso_otx_to_stx", DATA + "Temporaries.otx", dir.toString());

        assertFalse(printed.contains("ERROR") || printed.contains("FAIL"), printed);
        Element real = at(byId(parse(dir.resolve("Temporaries.stx")), "p1"), "realisation");
        assertEquals("[declarations, flow]", names(real));
        assertEquals("[variable, variable, variable]", names(at(real, "declarations")));
        List<String> flow = new ArrayList<>();
        for (Element action : children(at(real, "flow"))) {
            Element r = at(action, "realisation");
            // Assignments are listed by the type of their assigned term and other actions by their
            // own type, so the list reads as the sequence of operations.
            flow.add(type(r).equals("Assignment") ? type(at(r, "term")) : type(r));
        }
        // ReadBytes at an index: back up the pointer, seek, read into a temporary, restore; then
        // ExecuteDiagService as it is, valid in STX
        assertEquals("[SQL:NextSQLResult, BooleanValue, File:GetFilePointer, File:SetFilePointer, File:ReadBytes,"
                + " File:SetFilePointer, ByteFieldValue, DiagCom:ExecuteDiagService]", flow.toString());
    }

    private static Document parse(Path file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getNamespaceURI, getLocalName and getAttributeNS
        // calls in the helpers below; without it getLocalName returns null.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(file.toFile());
    }

    /** SOTX names without prefix, its extensions as "File:ReadLine", anything else with its namespace. */
    private static String shortName(String ns, String local) {
        // e.g. namespace SOTX + "/File" with local name ReadLine gives File:ReadLine, and a null
        // namespace gives {null} followed by the name.
        if (SOTX.equals(ns))
            return local;
        if (ns != null && ns.startsWith(SOTX + "/"))
            return ns.substring(SOTX.length() + 1) + ":" + local;
        return "{" + ns + "}" + local;
    }

    private static String name(Element e) {
        return shortName(e.getNamespaceURI(), e.getLocalName());
    }

    /** The xsi:type, its prefix resolved where the element stands. */
    private static String type(Element e) {
        // For File:ReadLine the prefix File is resolved against the element's in-scope
        // declarations. Without a colon indexOf gives -1, so the default namespace is looked up
        // and substring(0) keeps the whole value; a missing attribute gives an empty string.
        String t = e.getAttributeNS(XSI, "type");
        int colon = t.indexOf(':');
        return shortName(e.lookupNamespaceURI(colon < 0 ? null : t.substring(0, colon)), t.substring(colon + 1));
    }

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        // Only element children are kept, so text and comment nodes between them do not shift the
        // indexes the tests use.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                list.add((Element) n);
        return list;
    }

    private static String names(Element e) {
        return children(e).stream().map(IsoOtxToStxTest::name).toList().toString();
    }

    /** Follows the path of child names, each the first child of that name. */
    private static Element at(Element e, String... path) {
        for (String step : path) {
            Element found = null;
            // The found == null check keeps the first match when siblings share a name; a missing
            // step fails with the parent's child names in the message.
            for (Element c : children(e))
                if (found == null && name(c).equals(step))
                    found = c;
            assertTrue(found != null, "no " + step + " in " + name(e) + " " + names(e));
            e = found;
        }
        return e;
    }

    private static Element byId(Document doc, String id) {
        // getElementById would need id declared as an ID type, which this parser setup does not
        // provide, so all elements are scanned in document order and the first match wins.
        NodeList all = doc.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < all.getLength(); i++)
            if (id.equals(((Element) all.item(i)).getAttribute("id")))
                return (Element) all.item(i);
        throw new AssertionError("no id " + id);
    }
}
