/*
 * Converts removal of a child by position into two steps. An assignment inserted before the
 * statement's wrapper fills a new list variable with node's child nodes. The statement is then
 * rewritten in place as DeleteXmlChildNode, with node as the parent and the list entry at the
 * converted index as the child. Index 0 selects the first entry, as in the name lookup.
 */
package converter.transformers.toStx.fromOldOtx.xml;

import converter.transformers.toStx.fromOldOtx.ConversionData;

import org.w3c.dom.Element;

public class RemoveXMLChildByIndexTransformer extends AbstractXMLTreeModifierTransformer
{
    public RemoveXMLChildByIndexTransformer(ConversionData conversionData)
    {
        super(conversionData);
        conversionData.addTransformerByType(this, "RemoveXMLChildByIndex");
    }

    @Override
    protected void processElementChild(Element oldOtx_root, Element stx_root)
    {
        Element node = getChildElement(oldOtx_root, "http://www.softing.com/OTX/softingExtensions/dom", "node");
        Element index = getChildElement(oldOtx_root, "http://www.softing.com/OTX/softingExtensions/dom", "index");

        // create list variable for storing the child nodes
        String listVariable = createNewVariable(createListVariableType("http://www.softing.com/SOTX/3.0.0/Xml",
                "XmlNode"));

        Element core_Branch = (Element) stx_root.getParentNode().getParentNode();
        Element core_InsertBeforeElem = (Element) stx_root.getParentNode();
        // create GetXMLChildNodes functions on list variable
        createGetChildElementsAction(core_Branch, core_InsertBeforeElem, node, true, null,
                listVariable);
        // transform to DeleteXmlChildNode
        transformToDeleteChild(stx_root, node, index, listVariable);
    }

    private void transformToDeleteChild(Element core_Element, Element node, Element index,
            String listVariable)
    {
        String ns_xml = "http://www.softing.com/SOTX/3.0.0/Xml";
        String p_xml = resolveNamespace(ns_xml);

        // The type is set as a new xsi:type attribute on stx_root, and none of the source's
        // attributes are copied here.
        core_Element.setAttributeNode(createXsiTypeAttr(p_xml + "DeleteXmlChildNode"));

        Element core_Parent = createNodeWithNS(core_Element, ns_xml, "parent", p_xml + "ToXmlElement");
        createValueFromVariable(core_Parent, ns_xml, "node", ns_xml, "XmlNodeValue", node);

        Element core_Child = createNodeWithNS(core_Element, ns_xml, "child", p_xml + "XmlNodeValue");
        core_Child.setAttributeNode(createAttr("valueOf", listVariable));

        Element core_Path = createNodeWithNS(core_Child, ns_xml, "path", null);
        Element core_StepByIndex = createCoreNode("stepByIndex", null);
        // The index expression is converted by its own transformer into the path's stepByIndex, so
        // it can be a literal or any term that transformer supports.
        getConvData().findFittingTransformer(index).addElementChild(core_Path, index, core_StepByIndex);
    }

}
