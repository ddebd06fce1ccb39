/*
 * Converts a create-new-child operation into three steps in the enclosing block. First, an
 * assignment creates a fresh XML element in a new temporary variable and is inserted before the
 * statement's wrapper. Next, the statement itself is rewritten in place to add that element under
 * the converted parent node. Last, an assignment copies the element into the node variable named
 * by the source and is appended to the end of the block. The temporary variable's name is the only
 * state passed between the three steps.
 */
package converter.transformers.toStx.fromOldOtx.xml;

import converter.transformers.BaseTransformer;
import converter.transformers.toStx.fromOldOtx.ConversionData;

import org.w3c.dom.Element;

public class CreateNewXMLChildTransformer extends BaseTransformer
{
    public CreateNewXMLChildTransformer(ConversionData conversionData)
    {
        super(conversionData);
        conversionData.addTransformerByType(this, "CreateNewXMLChildElement");
    }

    @Override
    protected void processElementChild(Element oldOtx_root, Element stx_root)
    {
        Element childNode = getChildElement(oldOtx_root, "http://www.softing.com/OTX/softingExtensions/dom", "node");
        Element childName = getChildElement(oldOtx_root, "http://www.softing.com/OTX/softingExtensions/dom", "name");
        Element parentNode = getChildElement(oldOtx_root, "http://www.softing.com/OTX/softingExtensions/dom",
                "parentnode");

        // stx_root must sit two levels below the block: its parent is a wrapper that is used as
        // the insertion point, and the wrapper's parent is the branch that receives the new
        // actions.
        Element core_DummyRoot = (Element) stx_root.getParentNode();
        Element core_Branch = (Element) core_DummyRoot.getParentNode();

        // The returned variable name is needed by both later steps, so the element has to be
        // created first.
        String childVar = create_CreateXmlElement(core_Branch, core_DummyRoot, childName);
        transformToAddChildElem(stx_root, parentNode, childVar);
        createChildAssignment(core_Branch, childNode, childVar);
    }

    /**
     * Builds "variable = CreateXmlElement(name)" before core_InsertBeforeElem and returns the new
     * variable's name. The name term is converted by the transformer that fits childName.
     */
    private String create_CreateXmlElement(Element core_Branch, Element core_InsertBeforeElem, Element childName)
    {
        String ns_xml = "http://www.softing.com/SOTX/3.0.0/Xml";
        String p_xml = resolveNamespace(ns_xml);

        Element assignment = createActionAssignment();
        core_Branch.insertBefore(assignment.getParentNode(), core_InsertBeforeElem);

        // A new temporary variable of XML element type holds the created element until it is
        // attached and copied out.
        String childVariable = createNewVariable("tmpXMLElement", createXmlElementVariableType(), "tmpXMLElement");
        createAssignmentResult(assignment, p_xml + "XmlElementVariable", childVariable);

        Element createChild = createTermElement(assignment, p_xml + "CreateXmlElement");

        Element core_Name = getDestDoc().createElementNS(ns_xml, p_xml + "name");
        getConvData().findFittingTransformer(childName).addElementChild(createChild, childName, core_Name);
        return childVariable;
    }

    private void transformToAddChildElem(Element core_Element, Element parentNode, String childVar)
    {
        String ns_xml = "http://www.softing.com/SOTX/3.0.0/Xml";
        String p_xml = resolveNamespace(ns_xml);

        // stx_root is reused as the AddXmlChildElement action rather than replaced, so its
        // position in the wrapper is kept.
        setXsiType(core_Element, ns_xml, "AddXmlChildElement");

        Element core_Parent = createNodeWithNS(core_Element, ns_xml, "parent", p_xml + "ToXmlElement");
        findFittingTransformer(core_Parent, parentNode, ns_xml, "node");

        Element core_Child = createNodeWithNS(core_Element, ns_xml, "child", p_xml + "XmlElementValue");
        // The child is referenced by the temporary variable's name through valueOf, not converted
        // again from the source tree.
        core_Child.setAttributeNode(createAttr("valueOf", childVar));
    }

    private void createChildAssignment(Element core_Branch, Element childNode, String childVar)
    {
        String ns_core = "http://www.softing.com/SOTX/3.0.0";
        String ns_xml = "http://www.softing.com/SOTX/3.0.0/Xml";
        String p_xml = resolveNamespace(ns_xml);

        Element assignment = createActionAssignment();
        // appendChild puts the copy assignment after everything already in the block, not
        // immediately after the rewritten statement.
        core_Branch.appendChild(assignment.getParentNode());

        // The result is the variable that the source's "node" element refers to, so the source
        // sees the new element under its own variable.
        createVariableFromVariable(assignment, ns_core, "result", ns_xml, "XmlNodeVariable", childNode);

        Element function = createTermElement(assignment, p_xml + "XmlElementValue");
        function.setAttributeNode(createAttr("valueOf", childVar));
    }
}
