/*
 * Rewrites the destination tree around XML child operations through two shared helpers.
 * createGetChildElementsAction inserts, before a given sibling, an assignment that stores the
 * children of a parent node in a named list variable. It reads all child nodes when no name
 * element is given, and child elements filtered by that name otherwise. transformToBranch empties
 * an element of its children and attributes and renames it into a core branch with a new ID, ready
 * for callers to fill.
 */
package converter.transformers.toStx.fromOldOtx.xml;

import converter.transformers.BaseTransformer;
import converter.transformers.toStx.fromOldOtx.ConversionData;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public abstract class AbstractXMLTreeModifierTransformer extends BaseTransformer
{

    public AbstractXMLTreeModifierTransformer(ConversionData conversionData)
    {
        super(conversionData);
    }

    /**
     * The parent is read from its variable as an XML node value when bParentIsXmlNode is true;
     * otherwise the transformer that fits parentNode converts it. Either way it ends up under
     * "element" as ToXmlElement.
     */
    protected void createGetChildElementsAction(Element core_Parent, Element core_InsertBeforeElem,
            Element parentNode, boolean bParentIsXmlNode, Element elementName, String listVariable)
    {
        String ns_xml = "http://www.softing.com/SOTX/3.0.0/Xml";
        String p_xml = resolveNamespace(ns_xml);
        String p_core = getConvData().getCoreDestPrefix();

        Element core_Assignment = createActionAssignment();
        // The assignment's parent node is what gets inserted, so it must already exist. The new
        // action lands in core_Parent directly before core_InsertBeforeElem.
        core_Parent.insertBefore(core_Assignment.getParentNode(), core_InsertBeforeElem);
        createAssignmentResult(core_Assignment, p_core + "ListVariable", listVariable);

        // A null elementName selects GetXmlChildNodes; a name element selects GetXmlChildElements
        // and also adds the elementName child below.
        Element core_ChildFunction = createTermElement(core_Assignment,
                p_xml + (elementName == null ? "GetXmlChildNodes" : "GetXmlChildElements"));

        Element core_Node = createNodeWithNS(core_ChildFunction, ns_xml, "element", p_xml + "ToXmlElement");
        if (bParentIsXmlNode)
        {
            createValueFromVariable(core_Node, ns_xml, "node", ns_xml, "XmlNodeValue", parentNode);
        }
        else
        {
            findFittingTransformer(core_Node, parentNode, ns_xml, "node");
        }
        if (elementName != null)
        {
            Element core_Name = getDestDoc().createElementNS(ns_xml, p_xml + "elementName");
            getConvData().findFittingTransformer(elementName).addElementChild(core_ChildFunction, elementName,
                    core_Name);
        }
    }

    protected void transformToBranch(Element core_Branch)
    {
        NodeList children = core_Branch.getChildNodes();
        // getChildNodes is a live list, so removing item 0 until the length is zero empties it;
        // stepping an index forward would skip nodes as the list shrinks.
        while (children.getLength() > 0)
        {
            core_Branch.removeChild(children.item(0));
        }

        // remove all attributes of the element
        NamedNodeMap attrs = core_Branch.getAttributes();
        // NamedNodeMap is live as well, so the same remove-first loop clears every attribute,
        // including namespace declarations and xsi:type.
        while (attrs.getLength() > 0)
        {
            core_Branch.removeAttributeNode((Attr) attrs.item(0));
        }

        // transform element itself
        getDestDoc().renameNode(core_Branch, "http://www.softing.com/SOTX/3.0.0",
                getConvData().getCoreDestPrefix() + "branch");
        // Every attribute was removed above, so this ID becomes the branch's only attribute.
        core_Branch.setAttributeNode(createIDAttribute("Branch"));
    }
}
