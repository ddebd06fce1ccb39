/*
 * Converts datatype, structure and enumeration signatures into the destination namespace given at
 * construction. processElementChild sets the destination xsi type, with DatatypeSignature becoming
 * StructureSignature, and copies the source "elements" child into a new "elements" node.
 * doTransform claims each "element" entry under an EnumerationSignature and copies its attributes
 * and children. When the target is the OTX 1.0.0 DataType namespace, it drops "realisation"
 * children. Each copy is wrapped in registering and then removing temporary prefixes for the old
 * namespaces.
 */
package converter.transformers;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DTypeEnumSignatureTransformer extends BaseTransformer
{
    /**
     * Namespace every generated node and xsi type is placed in.
     */
    private String m_destNS;

    public DTypeEnumSignatureTransformer(AbstractConversionData conversionData, String otxNSToGenerate)
    {
        super(conversionData);
        m_destNS = otxNSToGenerate;
        conversionData.addTransformerByTypes(this, "DatatypeSignature", "StructureSignature", "EnumerationSignature");
    }

    @Override protected void processElementChild(Element element, Element destElement)
    {
        String xsiType = getXsiType(element);
        // DatatypeSignature has no own form in the output; it is emitted as a StructureSignature.
        if ("DatatypeSignature".equals(xsiType))
            xsiType = "StructureSignature";
        setXsiType(destElement, m_destNS, xsiType);
        Element elementsSrcNode = getChildElement(element, null, "elements");
        Element elementsDestNode = createNodeWithNS(destElement, m_destNS, "elements", null);

        // old namespace prefixes are only registered while the children are copied
        getConvData().addTempPrefixesForOldNS(elementsSrcNode);
        appendChilds(elementsDestNode, elementsSrcNode, m_destNS, resolveNamespace(m_destNS), null);
        getConvData().removeTempPrefixesForOldNS(elementsSrcNode);
    }

    @Override protected boolean doTransform(Element elementSrc, Element parentDest, Element destElement)
    {
        // An enumeration entry sits at signature/elements/element, so the grandparent carries the
        // signature's xsi type.
        String xsiType = getXsiType((Element) elementSrc.getParentNode().getParentNode());
        if (xsiType.equals("EnumerationSignature") && elementSrc.getLocalName().equals("element")) {
            addAttributes(destElement, elementSrc);
            parentDest.appendChild(destElement);
            // old namespace prefixes are only registered while the children are copied
            getConvData().addTempPrefixesForOldNS(elementSrc);
            // Only this target namespace loses the "realisation" children; any other target keeps
            // every child.
            if (m_destNS.equals("http://iso.org/OTX/1.0.0/DataType")) {
                Set<String> elementsToSkip = new HashSet<String>();
                elementsToSkip.add("realisation");
                // appendChilds takes the children to keep: every other child element
                Set<String> elementsToKeep = new HashSet<String>();
                for (Node child = elementSrc.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.ELEMENT_NODE && !elementsToSkip.contains(child.getLocalName()))
                        elementsToKeep.add(child.getLocalName());
                }
                appendChilds(destElement, elementSrc, m_destNS, resolveNamespace(m_destNS), elementsToKeep);
            }
            else {
                appendChilds(destElement, elementSrc, m_destNS, resolveNamespace(m_destNS), null);
            }
            getConvData().removeTempPrefixesForOldNS(elementSrc);
            // True marks this element as already appended here; false lets other elements go their
            // default way.
            return true;
        }
        return false;
    }
}
