/*
 * Rewrites a RemoveXMLChild statement in place as DeleteXmlChildNode. The parent is found at run
 * time with GetXmlNodeParent of the node, and the child is that same node, so the source's single
 * "node" variable fills both inputs.
 */
package converter.transformers.toStx.fromOldOtx.xml;

import converter.transformers.BaseTransformer;
import converter.transformers.toStx.fromOldOtx.ConversionData;

import org.w3c.dom.Element;

public class RemoveXMLChildTransformer extends BaseTransformer
{
    public RemoveXMLChildTransformer(ConversionData conversionData)
    {
        super(conversionData);
        conversionData.addTransformerByType(this, "RemoveXMLChild");
    }

    @Override
    protected void processElementChild(Element oldOtx_root, Element stx_root)
    {
        String ns_xml = "http://www.softing.com/SOTX/3.0.0/Xml";
        Element childNode = getChildElement(oldOtx_root, "http://www.softing.com/OTX/softingExtensions/dom", "node");

        addAttrsWithoutXsiType(stx_root, oldOtx_root);
        setXsiType(stx_root, ns_xml, "DeleteXmlChildNode");
        // The parent is created before the child, so "parent" comes ahead of "child" under
        // stx_root.
        createGetParentTerm(stx_root, childNode);
        createValueFromVariable(stx_root, ns_xml, "child", ns_xml, "XmlNodeValue", childNode);
    }

    /**
     * Both the parent term and the child read the same node variable, so no extra variable is
     * declared.
     */
    private void createGetParentTerm(Element stx_root, Element childNode)
    {
        String ns_xml = "http://www.softing.com/SOTX/3.0.0/Xml";
        Element core_Parent = createNodeWithNS(stx_root, ns_xml, "parent", 
                resolveNamespace(ns_xml) + "GetXmlNodeParent");
        createValueFromVariable(core_Parent, ns_xml, "node", ns_xml, "XmlNodeValue", childNode);
    }
}
