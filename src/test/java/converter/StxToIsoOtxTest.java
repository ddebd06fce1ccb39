/*
 * Converts STX scripts to ISO OTX through the command line and inspects the results with small DOM
 * helpers. at() follows a path of first matching children and fails naming the missing step; byId
 * and collect search the tree depth-first; type and qtype read xsi:type without or with its
 * resolved namespace. The tests check that file operations become calls into a helper script
 * copied under the package root, that each call fits a public helper procedure's parameters, and
 * that the bundled helper validates. The last two cover autodetection and an output folder that
 * does not match the package, where no helper is copied.
 */
package converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

class StxToIsoOtxTest {
    private static final String ISO = "http://iso.org/OTX/1.0.0";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String DATA = "src/test/resources/stx/";
    /**
     * The same relative path is used under the package root of a converted script and under the
     * /converter/OtxHelpScripts classpath folder.
     */
    private static final String HELPER = "softing/conversion/util/file/FileUtil.otx";

    @Test
    void convertsSampleAsTheCommandLineDoes(@TempDir Path dir) throws Exception {
        // the package "sample" names the output folder, so the package root is dir
        Path out = Files.createDirectory(dir.resolve("sample"));
        // -stx_to_iso forces the direction; the helper is then expected under dir, the parent of
        // the sample folder.
        String printed = CommandLine.run("-stx_to_iso", DATA + "Sample.stx", out.toString());

        // (?s) lets . match line breaks, so the words are found on any line of the printed text.
        assertFalse(printed.matches("(?s).*(Warning|ERROR|FAIL).*"), printed);
        Document iso = parse(out.resolve("Sample.otx").toFile());
        Element root = iso.getDocumentElement();
        assertEquals(ISO + " otx", root.getNamespaceURI() + " " + root.getLocalName());

        Element main = at(byId(iso, "p1"), "realisation");
        assertEquals(ISO, main.getNamespaceURI());
        assertEquals("[declarations, flow]", names(main));
        // The names are compared as one string, so the declarations must appear in exactly this
        // order.
        assertEquals("[GetParentDirectoryResult1, GetListOfFilesResult1, line_index1, GetPathSeparatorResult1]",
                attrs(children(at(main, "declarations")), "name"));

        Element imp = at(root, "imports", "import");
        // imp1 is the prefix every call uses below; package and document match the helper's root
        // attributes checked in the next test.
        assertEquals("imp1 softing.conversion.util.file FileUtil", imp.getAttribute("prefix") + " "
                + imp.getAttribute("package") + " " + imp.getAttribute("document"));
        // Reading the helper from dir shows the run copied it there.
        Document helper = parse(dir.resolve(HELPER).toFile());
        // every call fits a public procedure of the copied helper, with the parameters it names
        List<Element> calls = new ArrayList<>();
        // collect compares the local part of xsi:type only, so prefixed and unprefixed
        // ProcedureCall elements both count.
        collect(main, "ProcedureCall", calls);
        assertEquals(3, calls.size());
        for (Element call : calls) {
            String name = call.getAttribute("procedure");
            // substring(5) drops the five characters of "imp1:" to leave the procedure name.
            assertTrue(name.startsWith("imp1:"), name);
            Element proc = procedure(helper, name.substring(5));
            assertEquals("PUBLIC", proc.getAttribute("visibility"), name);
            for (Element arg : children(at(call, "arguments"))) {
                // An inArg with param="path" becomes "inParam path "; the trailing space stops it
                // from matching a longer name such as "paths".
                String param = arg.getLocalName().replace("Arg", "Param") + " " + arg.getAttribute("param") + " ";
                // The parameter string continues with its type, so only direction and name are
                // compared.
                assertTrue(params(proc).stream().anyMatch(p -> p.startsWith(param)), name + ": " + param);
            }
        }

        Element exists = at(byId(iso, "c1"), "realisation");
        // c1's condition must be an ISO LogicOr whose first operand is IsFile and second
        // IsDirectory, both in the File namespace.
        assertEquals(ISO + " LogicOr", qtype(exists));
        assertEquals(ISO + "/File IsFile", qtype(children(exists).get(0)));
        assertEquals(ISO + "/File IsDirectory", qtype(children(exists).get(1)));
        Element copy = at(byId(iso, "a7"), "realisation", "term");
        assertEquals(ISO + "/StringUtil Encode", qtype(at(copy, "byteField")));
        Element check = at(byId(iso, "a8"), "realisation");
        assertEquals(ISO + "/Assertion Assert", qtype(check));
        assertEquals(ISO + "/Util Compare", qtype(at(check, "condition")));

        Element element = at(byId(iso, "s1"), "realisation", "elements", "element");
        // Only a specification child is left under the element, and its trimmed text is the whole
        // content.
        assertEquals("[specification]", names(element));
        assertEquals("the red one", element.getTextContent().trim());
    }

    @Test
    void helperValidatesAgainstTheIsoSchemas() throws Exception {
        List<String> errors = new ArrayList<>();
        DocumentBuilder builder = FileConverter.getValidatingDocumentBuilder(FileConverter.getSchema100iso(), null);
        // Warnings and errors are collected instead of thrown, so one assert below shows every
        // message.
        builder.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
                errors.add(e.getMessage());
            }
            public void error(SAXParseException e) {
                errors.add(e.getMessage());
            }
            public void fatalError(SAXParseException e) {
                errors.add(e.getMessage());
            }
        });
        Document helper;
        // The helper is read from the classpath, so this checks the bundled file itself;
        // try-with-resources closes the stream.
        try (InputStream in = FileConverter.class.getResourceAsStream("/converter/OtxHelpScripts/" + HELPER)) {
            helper = builder.parse(in);
        }
        // Comparing with "[]" prints every collected message on failure.
        assertEquals("[]", errors.toString());
        Element root = helper.getDocumentElement();
        assertEquals("softing.conversion.util.file FileUtil", root.getAttribute("package") + " "
                + root.getAttribute("name"));
        // Each entry is direction, name and type, with List's item type appended.
        assertEquals("[inParam path String, outParam result String]", params(procedure(helper, "GetParentDirectory")).toString());
        assertEquals("[inParam path String, outParam result List String]", params(procedure(helper, "GetListOfFiles")).toString());
        assertEquals("[outParam result String]", params(procedure(helper, "GetPathSeparator")).toString());
    }

    @Test
    void autodetectedRunAddsToLocalDeclarationsAndKeepsCoreTerms(@TempDir Path dir) throws Exception {
        Path out = Files.createDirectory(dir.resolve("sample"));
        // No direction option is given, so the run must autodetect it; the output folder is still
        // named sample to match the package.
        String printed = CommandLine.run(DATA + "Locals.stx", out.toString());

        assertFalse(printed.matches("(?s).*(Warning|ERROR|FAIL).*"), printed);
        Document iso = parse(out.resolve("Locals.otx").toFile());
        Element real = at(byId(iso, "p1"), "realisation");
        assertEquals("[declarations, flow]", names(real));
        // The existing locals s, n, b, ok keep their order and the helper's result variable is
        // appended after them.
        assertEquals("[s, n, b, ok, GetPathSeparatorResult1]", attrs(children(at(real, "declarations")), "name"));
        assertEquals(ISO + " IsEqual", qtype(at(byId(iso, "a2"), "realisation", "term")));
        assertEquals(ISO + " ToByteField", qtype(at(byId(iso, "a3"), "realisation", "term", "byteField")));
        Element not = at(byId(iso, "a4"), "realisation", "term");
        assertEquals(ISO + " LogicNot", qtype(not));
        assertEquals(ISO + "/Util Compare", qtype(at(not, "term")));
    }

    @Test
    void helperIsNotCopiedWhereThePackageDoesNotNameTheFolder(@TempDir Path dir) throws Exception {
        // dir is not named after the package, so the converter prints a notice about the package
        // root and writes only the script.
        String printed = CommandLine.run("-stx_to_iso", DATA + "Locals.stx", dir.toString());

        assertTrue(printed.contains("The package root of the script"), printed);
        // File.list gives no fixed order, but with a single file the string is exact.
        assertEquals("[Locals.otx]", List.of(dir.toFile().list()).toString());
    }

    private static Document parse(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes getLocalName and lookupNamespaceURI return values, which every
        // helper below relies on.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(file);
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                list.add((Element) n);
        return list;
    }

    /** The path of first children with these local names. */
    private static Element at(Element from, String... path) {
        // An empty path returns from itself.
        Element e = from;
        for (String step : path) {
            Element next = null;
            for (Element c : children(e))
                if (c.getLocalName().equals(step)) {
                    next = c;
                    break;
                }
            // A missing step fails the test here, naming the step and the element it was sought
            // under.
            assertTrue(next != null, "no " + step + " under " + e.getLocalName());
            e = next;
        }
        return e;
    }

    private static Element byId(Document doc, String id) {
        List<Element> all = new ArrayList<>();
        // A null type collects every element, root included, in document order, so the first
        // element with the id is returned.
        collect(doc.getDocumentElement(), null, all);
        for (Element e : all)
            if (id.equals(e.getAttribute("id")))
                return e;
        throw new AssertionError("no id " + id);
    }

    private static void collect(Element e, String type, List<Element> into) {
        // type(e) is "" for an element without xsi:type, so a null type is the only way to collect
        // untyped elements.
        if (type == null || type.equals(type(e)))
            into.add(e);
        for (Element c : children(e))
            collect(c, type, into);
    }

    private static String names(Element e) {
        return attrs(children(e), null);
    }

    private static String attrs(List<Element> list, String attr) {
        List<String> out = new ArrayList<>();
        for (Element e : list)
            out.add(attr == null ? e.getLocalName() : e.getAttribute(attr));
        return out.toString();
    }

    private static String type(Element e) {
        String t = e.getAttributeNS(XSI, "type");
        // Without a colon indexOf gives -1 and substring(0) keeps the whole value; an absent
        // attribute gives "".
        return t.substring(t.indexOf(':') + 1);
    }

    /** The xsi:type as "namespace local", its prefix resolved. */
    private static String qtype(Element e) {
        String t = e.getAttributeNS(XSI, "type");
        int colon = t.indexOf(':');
        // "x:IsFile" with x bound to the File namespace gives that namespace, a space and
        // "IsFile"; without a prefix the default namespace is used.
        return e.lookupNamespaceURI(colon < 0 ? null : t.substring(0, colon)) + " " + t.substring(colon + 1);
    }

    private static Element procedure(Document doc, String name) {
        // Only direct children of procedures are searched, and the name must match exactly.
        for (Element p : children(at(doc.getDocumentElement(), "procedures")))
            if (name.equals(p.getAttribute("name")))
                return p;
        throw new AssertionError("no procedure " + name);
    }

    /** "inParam path String", with the item type after List. */
    private static List<String> params(Element proc) {
        List<String> out = new ArrayList<>();
        for (Element p : children(at(proc, "realisation", "parameters"))) {
            Element type = at(p, "realisation", "dataType");
            // A List type with a String itemType yields "List String"; getElementsByTagNameNS
            // searches all descendants, while at() then takes the direct itemType child.
            String item = type.getElementsByTagNameNS(ISO, "itemType").getLength() > 0
                    ? " " + type(at(type, "itemType")) : "";
            out.add(p.getLocalName() + " " + p.getAttribute("name") + " " + type(type) + item);
        }
        return out;
    }
}
