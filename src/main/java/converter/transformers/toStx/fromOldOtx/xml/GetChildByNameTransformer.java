/*
 * Converts a lookup of a child element by name into three steps in the enclosing block. An
 * assignment fills a new list variable with the parent's child elements of that name. A second
 * assignment sets the "found" boolean to whether that list is longer than zero. The statement's
 * wrapper is then turned into a branch that, when found is true, assigns the list's first entry to
 * the "node" variable. Both assignments are inserted before the wrapper in call order, so the list
 * is filled before it is tested, and both precede the branch.
 */
package converter.transformers.toStx.fromOldOtx.xml;

import converter.transformers.toStx.fromOldOtx.ConversionData;

import org.w3c.dom.Element;

public class GetChildByNameTransformer extends AbstractXMLTreeModifierTransformer
{
    public GetChildByNameTransformer(ConversionData conversionData)
    {
        super(conversionData);
        conversionData.addTransformerByType(this, "GetXMLChildElementByName");
    }

    @Override
    protected void processElementChild(Element oldOtx_root, Element stx_root)
    {
        Element node = getChildElement(oldOtx_root, "http://www.softing.com/OTX/softingExtensions/dom", "node");
        Element found = getChildElement(oldOtx_root, "http://www.softing.com/OTX/softingExtensions/dom", "found");
        Element parentNode = getChildElement(oldOtx_root, "http://www.softing.com/OTX/softingExtensions/dom",
                "parentnode");
        Element name = getChildElement(oldOtx_root, "http://www.softing.com/OTX/softingExtensions/dom", "name");

        // create list variable for storing the child nodes
        String listVariable = createNewVariable(createListVariableType("http://www.softing.com/SOTX/3.0.0/Xml",
                "XmlNode"));

        // The wrapper doubles as the insertion point and as the element later turned into the
        // branch. transformToBranch removes all of its children, so stx_root itself is dropped.
        Element core_Branch = (Element) stx_root.getParentNode().getParentNode();
        Element core_InsertBeforeElem = (Element) stx_root.getParentNode();
        // create GetXmlChildElements function on list variable
        createGetChildElementsAction(core_Branch, core_InsertBeforeElem, parentNode, false,
                name, listVariable);
        // create "found" guard
        createFoundAction(core_Branch, core_InsertBeforeElem, found, listVariable);
        // create "if found then Branch" with flow "node = list.get(0)"
        transformParentToBranch(core_InsertBeforeElem, found, node, listVariable);
    }

    /**
     * Builds "found = ListGetLength(list) > 0". A list with 2 matches gives IsGreater(2, 0), which
     * is true; an empty list gives IsGreater(0, 0), which is false.
     */
    private void createFoundAction(Element core_Parent, Element core_InsertBeforeElem, Element found,
            String listVariable)
    {
        String ns_core = getCoreDestNameSpace();
        String p_core = getConvData().getCoreDestPrefix();

        Element core_Found = createActionAssignment();
        createVariableFromVariable(core_Found, ns_core, "result", ns_core, "BooleanVariable", found);
        Element core_Greater = createTermElement(core_Found, p_core + "IsGreater");

        // function: left = list.getlength()
        Element core_ListGetLength = createCoreNode(core_Greater, "left", p_core + "ListGetLength");
        Element core_ListValue = createCoreNode(core_ListGetLength, "list", p_core + "ListValue");
        core_ListValue.setAttributeNode(createAttr("valueOf", listVariable));

        // node: right = 0
        createLiteralElement(core_Greater, ns_core, "right", p_core + "IntegerLiteral", "0");

        // The action is inserted only after its whole subtree is built, just before the wrapper.
        core_Parent.insertBefore(core_Found.getParentNode(), core_InsertBeforeElem);
    }

    /**
     * core_Branch here is the wrapper element. It is cleared and renamed before the realisation
     * and the if are built inside it.
     */
    private void transformParentToBranch(Element core_Branch, Element found, Element node, String listVariable)
    {
        transformToBranch(core_Branch);
        Element core_Realisation = createRealisation(core_Branch, null);
        Element core_If = createCoreNode(core_Realisation, "if", null);

        // setup if condition
        createCondition(core_If, found);
        // setup if flow
        createFlow(core_If, node, listVariable);
    }

    private void createCondition(Element core_If, Element found)
    {
        String ns_core = getCoreDestNameSpace();

        Element condFound = createIfCondition(core_If);
        createValueFromVariable(condFound, ns_core, "realisation", ns_core, "BooleanValue", found);
    }

    /**
     * Assigns the list entry at index 0 to node, so with several children of the same name the
     * first one in the list wins.
     */
    private void createFlow(Element core_If, Element node, String listVariable)
    {
        String ns_core = getCoreDestNameSpace();
        String ns_xml = "http://www.softing.com/SOTX/3.0.0/Xml";

        Element core_Flow = createCoreNode(core_If, "flow", null);
        Element assignment = createActionAssignment(core_Flow);
        createVariableFromVariable(assignment, ns_core, "result", ns_xml, "XmlNodeVariable", node);

        // result = list.get(0)
        Element core_Value = createTermElement(assignment, resolveNamespace(ns_xml) + "XmlNodeValue");
        core_Value.setAttributeNode(createAttr("valueOf", listVariable));
        Element core_Path = createNodeWithNS(core_Value, ns_xml, "path", null);
        createLiteralElement(core_Path, ns_core, "stepByIndex", getConvData().getCoreDestPrefix()
                + "IntegerLiteral", "0");
    }
}
