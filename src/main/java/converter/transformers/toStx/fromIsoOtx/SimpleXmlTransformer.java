/*
 * Maps four ISO XML types to their STX Xml names using xsiTypes. getDestXsiType looks up the new
 * name and getDestNameSpace supplies the Xml namespace. doTransform renames the "element" child to
 * "node" for the two node-text types.
 */
package converter.transformers.toStx.fromIsoOtx;

import converter.transformers.AbstractConversionData;
import converter.transformers.toStx.AbstractXsiTypeTransformer;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Transformers the ISO XML types DeleteXmlChildElement, SetXmlElementText, GetXmlElementText and
 * GetXmlElementChildElements to STX XML types DeleteXmlChildNode, SetXmlNodeText, GetXmlNodeText and
 * GetXmlChildElements.
 */
public class SimpleXmlTransformer extends AbstractXsiTypeTransformer {

    private static Map<String, String> xsiTypes = new HashMap<String ,String>();
    static {
    	xsiTypes.put("DeleteXmlChildElement", "DeleteXmlChildNode");
    	xsiTypes.put("SetXmlElementText", "SetXmlNodeText");
    	xsiTypes.put("GetXmlElementText", "GetXmlNodeText");
    	xsiTypes.put("GetXmlElementChildElements", "GetXmlChildElements");
    }

	public SimpleXmlTransformer(final AbstractConversionData convData) {
		super(convData);
		for (String s : xsiTypes.keySet())
			convData.addTransformerByType(this, s);
	}

    @Override
    public String getDestNameSpace() {
    	return "http://www.softing.com/SOTX/3.0.0/Xml";
    }

    @Override
    public String getDestXsiType(final String xsiType_name) {
        // Returns null for a name that is not among the four keys.
        return xsiTypes.get(xsiType_name);
    }

	@Override
	protected boolean doTransform(final Element otxElement, final Element stxElement, final Element child) {
		String xmlUri = "http://www.softing.com/SOTX/3.0.0/Xml";
		// By this point the STX type is already assigned. "XmlNodeText" matches SetXmlNodeText and
		// GetXmlNodeText only, so DeleteXmlChildNode and GetXmlChildElements keep their child
		// names.
		if (getXsiType(stxElement).contains("XmlNodeText")
				&& child.getLocalName().equals("element"))
			getDestDoc().renameNode(child, xmlUri, resolveNamespace(xmlUri) + "node");
		return false;
	}

}
