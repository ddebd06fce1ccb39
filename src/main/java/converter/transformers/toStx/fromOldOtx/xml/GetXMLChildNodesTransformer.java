/*
 * Rewrites a child-listing statement in place as GetXmlChildElements or GetXmlChildNodes, chosen
 * by the global generateGetXmlChildElements setting. The source's "node" is converted by its
 * fitting transformer and wrapped in ToXmlElement under "element".
 */
package converter.transformers.toStx.fromOldOtx.xml;

import converter.Settings;
import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class GetXMLChildNodesTransformer extends BaseTransformer
{
    public GetXMLChildNodesTransformer(AbstractConversionData conversionData)
    {
        super(conversionData);
        conversionData.addTransformerByType(this, "GetXMLChildNodes");
    }

    @Override
    protected void processElementChild(Element oldOtx_root, Element stx_root)
    {
        String ns_xml = "http://www.softing.com/SOTX/3.0.0/Xml";
        String p_xml = resolveNamespace(ns_xml);

        // The source's attributes are copied before the type is set, and the type comes from the
        // setting instead of the source.
        addAttrsWithoutXsiType(stx_root, oldOtx_root);
        setXsiType(stx_root, ns_xml,
                Settings.generateGetXmlChildElements ? "GetXmlChildElements" : "GetXmlChildNodes");
        Element core_Element = createNodeWithNS(stx_root, ns_xml, "element", p_xml + "ToXmlElement");

        Element oldOtx_Node = getChildElement(oldOtx_root, "http://www.softing.com/OTX/softingExtensions/dom",
                "node");
        Element core_Node = getDestDoc().createElementNS(ns_xml, p_xml + "node");
        getConvData().findFittingTransformer(oldOtx_Node).addElementChild(core_Element, oldOtx_Node, core_Node);
    }
}
