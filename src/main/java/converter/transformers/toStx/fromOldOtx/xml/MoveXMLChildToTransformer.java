/*
 * Handles both move variants by building nested branches before the statement's wrapper and then
 * deleting that wrapper. MoveXMLChildTo simply adds childnode under node. MoveXMLChildToIndex
 * first stores node's child nodes in a new list variable, then branches on whether the index
 * equals the list length: if it does the node is appended, otherwise it is inserted at
 * list[index]. Each add is itself a branch on whether the moved node is an element. Elements are
 * added with AddXmlChildElement, and any other node is set with SetXmlChildTextnode.
 */
package converter.transformers.toStx.fromOldOtx.xml;

import converter.transformers.BaseTransformer;
import converter.transformers.toStx.fromOldOtx.ConversionData;

import org.w3c.dom.Element;

public class MoveXMLChildToTransformer extends AbstractXMLTreeModifierTransformer
{

    public MoveXMLChildToTransformer(ConversionData conversionData)
    {
        super(conversionData);
        conversionData.addTransformerByTypes(this, "MoveXMLChildTo",
                "MoveXMLChildToIndex");
    }

    @Override
    protected void processElementChild(Element oldOtx_root, Element stx_root)
    {
        // Only "MoveXMLChildTo" takes the plain path; any other registered type goes through the
        // index path.
        String oldOtx_type = getXsiType(oldOtx_root);

        Element parentNode = getChildElement(oldOtx_root, "http://www.softing.com/OTX/softingExtensions/dom",
                "node");
        Element movedNode = getChildElement(oldOtx_root, "http://www.softing.com/OTX/softingExtensions/dom",
                "childnode");

        // The block is two levels up from stx_root; its direct parent is the wrapper, which serves
        // as the insertion point for every generated action.
        Element core_Branch = (Element) stx_root.getParentNode().getParentNode();

        if (oldOtx_type.equals("MoveXMLChildTo"))
        {
            // Null list and index make createAddAction leave out the position child, so the node
            // is added without a target position.
            createAddBranch(core_Branch, (Element) stx_root.getParentNode(), parentNode, movedNode, null, null);
        }
        else
        {
            Element index = getChildElement(oldOtx_root, "http://www.softing.com/OTX/softingExtensions/dom",
                    "index");
            String listVariable = createNewVariable("childNodesList",
                    createListVariableType("http://www.softing.com/SOTX/3.0.0/Xml", "XmlNode"),
                    "childNodesList");
            // true: node is read directly as an XML node variable; a null name selects
            // GetXmlChildNodes, so the list covers all child nodes.
            createGetChildElementsAction(core_Branch, (Element) stx_root.getParentNode(), parentNode, true, null,
                    listVariable);
            createListBranch(core_Branch, (Element) stx_root.getParentNode(), parentNode, movedNode, listVariable, index);
        }
        // we can remove the dummy node here
        core_Branch.removeChild(stx_root.getParentNode());
    }

    /**
     * Builds "if index == ListGetLength(list)". Example: with 3 children, index 3 is true and
     * appends at the end, while index 1 is false and places the node at list[1].
     */
    private void createListBranch(Element core_Branch, Element core_InsertBeforeElem,
            Element parentNode, Element movedNode, String listVariable, Element index)
    {
        String ns_core = getCoreDestNameSpace();
        String p_core = getConvData().getCoreDestPrefix();

        BaseTransformer.CreateBranchResult result = createBranch(core_Branch, core_InsertBeforeElem, true);
        setXsiType(result.m_ifCondReal, ns_core, "IsEqual");
        // The index becomes the first term and the list length the second term of IsEqual.
        findFittingTransformer(result.m_ifCondReal, index, ns_core, "term");
        Element core_ListValue = createCoreNode(result.m_ifCondReal, "term", p_core + "ListGetLength");
        core_ListValue = createCoreNode(core_ListValue, "list", p_core + "ListValue");
        core_ListValue.setAttribute("valueOf", listVariable);

        // The specification text goes inside the if, ahead of its condition realisation.
        Element core_Parent = (Element) result.m_ifCondReal.getParentNode();
        Element core_Specification = createCoreNode("specification", null);
        core_Specification.setTextContent("MoveXMLChildTo");
        core_Parent.insertBefore(core_Specification, result.m_ifCondReal);

        // append if the index equals the list length, otherwise insert at list[index]
        createAddBranch(result.m_ifFlow, null, parentNode, movedNode, null, null);
        createAddBranch(result.m_elseFlow, null, parentNode, movedNode, listVariable, index);
    }

    /**
     * Wraps the two add actions in "if XmlNodeIsElement(movedNode)" so the element and non-element
     * cases each get the matching action.
     */
    private void createAddBranch(Element core_Branch, Element core_InsertBeforeElem,
            Element parentNode, Element movedNode, String listVariable, Element index)
    {
        String ns_xml = "http://www.softing.com/SOTX/3.0.0/Xml";

        BaseTransformer.CreateBranchResult result = createBranch(core_Branch, core_InsertBeforeElem, true);
        setXsiType(result.m_ifCondReal, ns_xml, "XmlNodeIsElement");
        findFittingTransformer(result.m_ifCondReal, movedNode, ns_xml, "node");

        // element nodes are added as child elements, other nodes are set as text node
        createAddAction(result.m_ifFlow, parentNode, movedNode, true, listVariable, index);
        createAddAction(result.m_elseFlow, parentNode, movedNode, false, listVariable, index);
    }

    private void createAddAction(Element core_Branch, Element parentNode, Element movedNode,
            boolean bElement, String listVariable, Element index)
    {
        String ns_xml = "http://www.softing.com/SOTX/3.0.0/Xml";
        String p_xml = resolveNamespace(ns_xml);
        // The flag picks both the action type and the wrapper used to convert the moved node.
        String xsiTypeName = bElement ? "AddXmlChildElement" : "SetXmlChildTextnode";
        String valueTypeName = bElement ? "ToXmlElement" : "ToXmlTextnode";

        Element core_Action = createAction(core_Branch);
        Element core_Realisation = createRealisation(core_Action, p_xml + xsiTypeName);

        Element core_Element = createNodeWithNS(core_Realisation, ns_xml, "parent", 
                p_xml + "ToXmlElement");
        createValueFromVariable(core_Element, ns_xml, "node", ns_xml, "XmlNodeValue", parentNode);

        core_Element = createNodeWithNS(core_Realisation, ns_xml, "child", p_xml + valueTypeName);
        findFittingTransformer(core_Element, movedNode, ns_xml, "node");

        // Only the else flow of the index variant passes both values, so only that path gets a
        // target position.
        if (listVariable != null && index != null)
        {
            // Elements use "insertBefore" and text nodes use "setAt". Both point at the list entry
            // whose path step is the converted index.
            core_Element = createNodeWithNS(core_Realisation, ns_xml,
                    (bElement ? "insertBefore" : "setAt"), p_xml + "XmlNodeValue");
            core_Element.setAttribute("valueOf", listVariable);
            core_Element = createNodeWithNS(core_Element, ns_xml, "path", null);
            findFittingTransformer(core_Element, index, getCoreDestNameSpace(), "stepByIndex");
        }
    }
}
