/*
 * Rewrites ParseXMLFile and ParseXMLString statements in place as a core assignment. The
 * assignment's result is the source's "root" variable, and its term is GetXmlRootElement over a
 * document. That document comes from XmlLoadFromFile for the file type and from XmlFromString for
 * the string type.
 */
package converter.transformers.toStx.fromOldOtx.xml;

import converter.transformers.BaseTransformer;
import converter.transformers.toStx.fromOldOtx.ConversionData;

import org.w3c.dom.Element;

public class ParseXMLTransformer extends BaseTransformer
{
    /**
     * The same constants are used for registration and for the type check in createTerm, so they
     * stay in step.
     */
    private final static String PARSE_XML_FILE = "ParseXMLFile";
    private final static String PARSE_XML_STRING = "ParseXMLString";

    public ParseXMLTransformer(ConversionData conversionData)
    {
        super(conversionData);
        conversionData.addTransformerByTypes(this, PARSE_XML_FILE, PARSE_XML_STRING);
    }

    @Override
    protected void processElementChild(Element oldOtx_root, Element stx_root)
    {
        addAttrsWithoutXsiType(stx_root, oldOtx_root);
        setXsiType(stx_root, getCoreDestNameSpace(), "Assignment");

        createResult(oldOtx_root, stx_root);
        createTerm(oldOtx_root, stx_root);
    }

    private void createTerm(Element oldOtx_root, Element stx_root)
    {
        String ns_xml = "http://www.softing.com/SOTX/3.0.0/Xml";
        String p_xml = resolveNamespace(ns_xml);
        // Any type other than ParseXMLFile, which in practice means ParseXMLString, takes the
        // string path.
        boolean isFile = getXsiType(oldOtx_root).equals(PARSE_XML_FILE);

        Element core_Term = createCoreNode(stx_root, "term",
                p_xml + "GetXmlRootElement");
        Element core_Document = createNodeWithNS(core_Term, ns_xml, "document",
                p_xml + (isFile ? "XmlLoadFromFile" : "XmlFromString"));

        // The source child name and the destination child name differ only for strings: "xmltext"
        // becomes "string", while "path" stays "path".
        String oldOtx_name = isFile ? "path" : "xmltext";
        String core_name = isFile ? "path" : "string";
        Element oldOtx_Value = getChildElement(oldOtx_root, "http://www.softing.com/OTX/softingExtensions/dom",
                oldOtx_name);
        findFittingTransformer(core_Document, oldOtx_Value, ns_xml, core_name);
    }

    private void createResult(Element oldOtx_root, Element stx_root)
    {
        Element oldOtx_Root = getChildElement(oldOtx_root, "http://www.softing.com/OTX/softingExtensions/dom",
                "root");
        createVariableFromVariable(stx_root, getCoreDestNameSpace(), "result",
                "http://www.softing.com/SOTX/3.0.0/Xml", "XmlNodeVariable", oldOtx_Root);
    }
}
