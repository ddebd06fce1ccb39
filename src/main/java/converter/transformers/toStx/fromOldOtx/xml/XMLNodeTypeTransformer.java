/*
 * Turns the old node-type data type into Boolean types of the core destination namespace. The
 * declaration, value, variable and literal forms each map to the matching Boolean form. Literal
 * and init values become true only for ELEMENT_NODE, which fits with SimpleXmlTransformer mapping
 * GetXMLNodeType to XmlNodeIsElement. Value and variable forms carry their optional path child
 * over through the standard transformer.
 */
package converter.transformers.toStx.fromOldOtx.xml;

import converter.transformers.BaseTransformer;
import converter.transformers.toStx.fromOldOtx.ConversionData;

import org.w3c.dom.Element;

public class XMLNodeTypeTransformer extends BaseTransformer {
    private final static String NODE_TYPE = "XMLNodeType";
    private final static String NODE_TYPE_VALUE = "XMLNodeTypeValue";
    private final static String NODE_TYPE_VARIABLE = "XMLNodeTypeVariable";
    private final static String NODE_TYPE_LITERAL = "XMLNodeTypeLiteral";

    public XMLNodeTypeTransformer(ConversionData data) {
        super(data);
        data.addTransformerByTypes(this, NODE_TYPE, NODE_TYPE_VALUE, NODE_TYPE_VARIABLE, NODE_TYPE_LITERAL);
    }

    @Override
    protected void processElementChild(Element oldElement, Element newElement) {
        addAttrsWithoutXsiType(newElement, oldElement);
        String oldXsiType = getXsiType(oldElement);
        // Replacing the common prefix keeps the suffix, for example XMLNodeTypeLiteral becomes
        // BooleanLiteral and XMLNodeType becomes Boolean.
        String newXsiType = oldXsiType.replace(NODE_TYPE, "Boolean"); // Note: all xsi:type begin with NODE_TYPE

        setXsiType(newElement, getCoreDestNameSpace(), newXsiType);
        // A declaration may have an init child; when it does, its value is converted into a new
        // core "init" child of newElement.
        if (oldXsiType.equals(NODE_TYPE)) {
            Element initElem = getChildElement(oldElement, "http://www.softing.com/OTX/softingExtensions/dom", "init");
            if (initElem != null)
                setLiteralValue(initElem, createCoreNode(newElement, "init", null));
        } else if (oldXsiType.equals(NODE_TYPE_LITERAL)) {
            setLiteralValue(oldElement, newElement);
        } else if (oldXsiType.equals(NODE_TYPE_VALUE) || oldXsiType.equals(NODE_TYPE_VARIABLE)) {
            // The path child is looked up with a null namespace, not the dom extension namespace
            // used elsewhere.
            Element pathElem = getChildElement(oldElement, null, "path");
            if (pathElem != null) {
                Element newPathElem = createCoreNode("path", null);
                getConvData().getStandardTransformer().addElementChild(newElement, pathElem, newPathElem);
            }
        } else {
            // This check fires only when assertions are enabled; otherwise an unexpected type
            // keeps just its attributes and rewritten type.
            assert false;
        }
    }

    // ELEMENT_NODE becomes true, every other node type false.
    private void setLiteralValue(Element oldNode, Element newNode) {
        // DOM getAttribute returns an empty string when the attribute is absent, so a missing
        // value converts to "false".
        String value = oldNode.getAttribute("value");
        newNode.setAttribute("value", value.equals("ELEMENT_NODE") ? "true" : "false");
    }
}
