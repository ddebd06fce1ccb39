/*
 * Converts an old SetXMLNodeValue element into a SetXmlNodeText action in the Xml namespace, then
 * wraps that action in a branch so it runs only when the node is a text node. processElementChild
 * copies the attributes and reads the "node" and "text" children from the dom extension namespace.
 * It fills newElement first and builds the branch second. The branch step reads newElement's
 * parent and grandparent, so newElement must already sit inside an action element that itself has
 * a parent.
 */
package converter.transformers.toStx.fromOldOtx.xml;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class SetXMLNodeValueTransformer extends BaseTransformer {
    public SetXMLNodeValueTransformer(AbstractConversionData data) {
        super(data);
        // Registers for the old type name "SetXMLNodeValue" so the conversion data sends those
        // elements here.
        data.addTransformerByType(this, "SetXMLNodeValue");
    }

    @Override
    protected void processElementChild(Element oldElement, Element newElement) {
        addAttrsWithoutXsiType(newElement, oldElement);

        Element nodeElem = getChildElement(oldElement, "http://www.softing.com/OTX/softingExtensions/dom", "node");
        Element nodeTextElem = getChildElement(oldElement, "http://www.softing.com/OTX/softingExtensions/dom", "text");

        transformToSetXmlNodeText(newElement, nodeElem, nodeTextElem);
        // Runs after the text conversion because it moves the finished parent of newElement into
        // the branch; run first, the branch would hold an empty action.
        createIsTextnodeBranch(newElement, nodeElem);
    }

    private void transformToSetXmlNodeText(Element newElement, Element nodeElement, Element textElement) {
        String newNodeNS = "http://www.softing.com/SOTX/3.0.0/Xml";
        setXsiType(newElement, newNodeNS, "SetXmlNodeText");
        createValueFromVariable(newElement, newNodeNS, "node", newNodeNS, "XmlNodeValue", nodeElement);
        Element newTextElement = getDestDoc().createElementNS(newNodeNS, resolveNamespace(newNodeNS) + "text");
        // The old text child is converted by whichever transformer matches its own type and is
        // attached under newElement as the new "text" element.
        getConvData().findFittingTransformer(textElement).addElementChild(newElement, textElement, newTextElement);
    }

    // Wraps the action into a branch that only runs it when the node is a text node.
    private void createIsTextnodeBranch(Element newElement, Element nodeElem) {
        String newNodeNS = "http://www.softing.com/SOTX/3.0.0/Xml";
        Element setXMLNodeValueElem = (Element) newElement.getParentNode();
        CreateBranchResult branchResult = createBranch((Element) setXMLNodeValueElem.getParentNode(), setXMLNodeValueElem, true);
        // Dropping the else flow means a node that is not a text node simply skips the action.
        branchResult.m_elseFlow.getParentNode().removeChild(branchResult.m_elseFlow);
        setXsiType(branchResult.m_ifCondReal, newNodeNS, "XmlNodeIsTextnode");
        createValueFromVariable(branchResult.m_ifCondReal, newNodeNS, "node", newNodeNS, "XmlNodeValue", nodeElem);
        // A DOM node has one parent, so appending moves the action from where it was into the if
        // flow.
        branchResult.m_ifFlow.appendChild(setXMLNodeValueElem);
    }
}
