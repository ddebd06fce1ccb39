/*
 * Copies "metaData" elements from one metadata namespace into another. processElementChild copies
 * all attributes, then text and CDATA children directly, and each element child through
 * addDataChild. addDataChild recreates the element under the destination namespace and prefix,
 * copies its attributes except the declaration binding the old metadata namespace, and
 * deep-imports its children. It marks an "EditorVersion" entry as converted. Child nodes of any
 * other kind, such as comments, are logged as warnings and not copied.
 */
package converter.transformers;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MetaDataTransformer extends BaseTransformer
{
    private String m_srcMetaDataNS;
    private String m_destMetaDataNS;

    public MetaDataTransformer(AbstractConversionData conversionData
            , String metaDataNSToTransform, String metaDataNSToGenerate)
    {
        super(conversionData);
        m_srcMetaDataNS = metaDataNSToTransform;
        m_destMetaDataNS = metaDataNSToGenerate;
        conversionData.addTransformerByName(this, metaDataNSToTransform, "metaData");
    }

    @Override protected void processElementChild(Element elementToTransform, Element destElement)
    {
        addAllAttributes(destElement, elementToTransform);
        // Copy text, CData and element children; anything else is reported
        NodeList childs = elementToTransform.getChildNodes();
        for (int i = 0; i < childs.getLength(); ++i) {
            Node node = childs.item(i);
            if (isTextOrCData(node)) {
                addTxtChild(destElement, node);
            }
            else if (node.getNodeType() == Node.ELEMENT_NODE) {
                addDataChild(destElement, (Element)node);
            }
            else {
                getConvData().getLogger().writeWarning("Unexpected XML-Child type while converting: " + node.getNodeType());
            }
        }
    }

    private void addDataChild(Element parentDest, Element source)
    {
        String destNodeName = resolveNamespace(m_destMetaDataNS) + source.getLocalName();
        Element destDataChild = getDestDoc().createElementNS(m_destMetaDataNS, destNodeName);
        addAttrNoOldCore(source, destDataChild);
        NodeList childs = source.getChildNodes();
        for (int i = 0; i < childs.getLength(); ++i) {
            // Nodes from the source document must be imported before they can be appended to the
            // destination document; the import is deep, so the whole subtree comes along.
            destDataChild.appendChild(getDestDoc().importNode(childs.item(i), true));
        }
        // For example, an entry with key "EditorVersion" and text "2.1" ends up with the text
        // "Converted from: 2.1".
        if ("EditorVersion".equals(destDataChild.getAttribute("key"))) {
            destDataChild.setTextContent("Converted from: " + destDataChild.getTextContent());
        }
        parentDest.appendChild(destDataChild);
    }

    private void addAttrNoOldCore(Element elementToTransform, Element destElement)
    {
        if (elementToTransform.hasAttributes()) {
            NamedNodeMap attr = elementToTransform.getAttributes();
            for (int i = 0; i < attr.getLength(); i++) {
                Attr nextAttr = (Attr)attr.item(i);
                // An attribute is dropped only when it is an xmlns declaration whose value is the
                // source metadata namespace; every other attribute, including other declarations,
                // is copied with its qualified name.
                if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(nextAttr.getNamespaceURI())
                    || !m_srcMetaDataNS.equals(nextAttr.getNodeValue())) {

                    String destAttrName = nextAttr.getNodeName();
                    String attrValue = nextAttr.getNodeValue();
                    Attr destAttr = getDestDoc().createAttributeNS(nextAttr.getNamespaceURI(), destAttrName);
                    destAttr.setNodeValue(attrValue);
                    destElement.setAttributeNode(destAttr);
                }
            }
        }
    }
}
