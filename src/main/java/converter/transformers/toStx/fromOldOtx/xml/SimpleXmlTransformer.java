/*
 * Converts a family of old XML operations into Xml-namespace types, each handled by one row of a
 * static table keyed by the old xsi:type. The constructor registers this transformer for every key
 * in the table. processElementChild looks up the row, writes the new prefixed xsi:type and walks
 * the row's child names in old/new pairs. The first pair may be wrapped in a ToXmlElement node, or
 * built as an XmlNodeValue from a variable. Every other child is converted by the transformer
 * fitting its own type.
 */
package converter.transformers.toStx.fromOldOtx.xml;

import converter.transformers.BaseTransformer;
import converter.transformers.toStx.fromOldOtx.ConversionData;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class SimpleXmlTransformer extends BaseTransformer {
    /**
     * Each value holds the new type name, whether the result is an action, whether the first child
     * needs a ToXmlElement wrapper, and a flat list of old/new child name pairs; for example
     * SetXMLAttribute maps node to element, attributeName to name and attributeValue to value.
     */
    private static Map<String, NewTypeSettings> oldTypeNewTypeSettings = new HashMap<>();
    static {
        oldTypeNewTypeSettings.put("GetXMLAttribute", new NewTypeSettings("GetXmlElementAttribute", false, true, "node", "element", "attributeName", "name"));
        oldTypeNewTypeSettings.put("GetXMLAttributes", new NewTypeSettings("GetXmlElementAttributes", false, true, "node", "element"));
        oldTypeNewTypeSettings.put("SetXMLAttribute", new NewTypeSettings("SetXmlElementAttribute", true, true, "node", "element", "attributeName", "name", "attributeValue", "value"));
        oldTypeNewTypeSettings.put("SetXMLAttributes", new NewTypeSettings("SetXmlElementAttributes", true, true, "node", "element", "attributes", "attributes", "replaceSet", "replaceSet"));
        oldTypeNewTypeSettings.put("RemoveXMLAttribute", new NewTypeSettings("DeleteXmlAttribute", true, true, "node", "element", "attributeName", "name"));

        oldTypeNewTypeSettings.put("GetXMLNodeName", new NewTypeSettings("GetXmlElementName", false, true, "node", "element"));
        oldTypeNewTypeSettings.put("CreateXMLText", new NewTypeSettings("CreateXmlTextnode", false, false, "value", "text"));
        oldTypeNewTypeSettings.put("CreateXMLElement", new NewTypeSettings("CreateXmlElement", false, false, "name", "name"));
        oldTypeNewTypeSettings.put("GetParentXMLNode", new NewTypeSettings("GetXmlNodeParent", false, false, "node", "node"));
        oldTypeNewTypeSettings.put("XMLNodeHasParent", new NewTypeSettings("XmlNodeHasParent", false, false, "node", "node"));

        oldTypeNewTypeSettings.put("GetXMLNodeValue", new NewTypeSettings("GetXmlNodeText", false, false, "node", "node"));
        oldTypeNewTypeSettings.put("GetXMLNodeType", new NewTypeSettings("XmlNodeIsElement", false, false, "node", "node"));
        // With no name pairs the loop does nothing, so an XmlException keeps only its attributes
        // and new type.
        oldTypeNewTypeSettings.put("XMLException", new NewTypeSettings("XmlException", false, false));
    }

    private static class NewTypeSettings {
        public String m_newType;
        public boolean m_isAction;
        public boolean m_insertToXmlElement;
        public String[] m_childNameMapping;

        /**
         * The pairs are read two at a time; an odd trailing name would be ignored, because the
         * loop stops at length minus one.
         */
        public NewTypeSettings(String newType, boolean isAction, boolean insertToXmlElement, String... childNameMapping) {
            m_newType = newType;
            m_isAction = isAction;
            m_insertToXmlElement = insertToXmlElement;
            m_childNameMapping = childNameMapping;
        }
    }

    public SimpleXmlTransformer(ConversionData data) {
        super(data);
        for (String typeName : oldTypeNewTypeSettings.keySet())
            data.addTransformerByType(this, typeName);
    }

    @Override
    protected void processElementChild(Element oldElement, Element newElement) {
        String oldType = getXsiType(oldElement);
        // The type must be a key of the table; for any other type the lookup gives null and the
        // next line throws a NullPointerException.
        NewTypeSettings newTypeSettings = oldTypeNewTypeSettings.get(oldType);
        boolean isAction = newTypeSettings.m_isAction;
        boolean insertToXmlElement = newTypeSettings.m_insertToXmlElement;
        String[] childNameMapping = newTypeSettings.m_childNameMapping;
        String newNodeNS = "http://www.softing.com/SOTX/3.0.0/Xml";
        String prefix = resolveNamespace(newNodeNS);

        addAttrsWithoutXsiType(newElement, oldElement);
        // The new type is written with the Xml prefix resolved above, so it lands in the Xml
        // namespace.
        newElement.setAttributeNode(createXsiTypeAttr(prefix + newTypeSettings.m_newType));

        // Map children-elements (and XmlElement-Creation if needed)
        for (int i = 0; i < childNameMapping.length - 1; i += 2) {
            String oldName = childNameMapping[i];
            String newName = childNameMapping[i + 1];
            // The old child is always looked up in the dom extension namespace, under the old name
            // of the pair.
            Element oldChild = getChildElement(oldElement, "http://www.softing.com/OTX/softingExtensions/dom", oldName);
            Element createdOrOldParentElement = newElement;
            // Example GetXMLAttribute: for the pair node/element, an "element" child of type
            // ToXmlElement is created under newElement, and the converted old node then goes
            // inside it.
            if (i == 0 && insertToXmlElement) {
                // We need a XmlElement here.
                createdOrOldParentElement = createNodeWithNS(newElement, newNodeNS, newName, prefix + "ToXmlElement");
                // Inside the ToXmlElement wrapper the converted old node is always named "node",
                // whatever the pair's new name was.
                newName = "node";
            }
            // For SetXMLAttribute both flags hold, so the XmlNodeValue ends up inside the
            // ToXmlElement wrapper; for CreateXMLText neither holds, so the "value" child is
            // copied as "text".
            if (i == 0 && isAction) {
                // For actions the first child becomes an XmlNodeValue created from the variable.
                createValueFromVariable(createdOrOldParentElement, newNodeNS, newName, newNodeNS, "XmlNodeValue", oldChild);
            }
            else {
                // OR copy the children into new node
                Element newChild = getDestDoc().createElementNS(newNodeNS, prefix + newName);
                // For pairs after the first, the parent is newElement itself, so a child such as
                // attributeName becomes a direct "name" child.
                getConvData().findFittingTransformer(oldChild).addElementChild(createdOrOldParentElement, oldChild, newChild);
            }
        }
    }
}
