/*
 * Converts STX XML node commands and types to their ISO-OTX XML counterparts by renaming them. A
 * fixed source-to-destination xsi type table drives both the renaming and which types the
 * constructor registers. Any child element named 'node' is renamed to 'element' in the ISO XML
 * namespace.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.toStx.AbstractXsiTypeTransformer;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/***
 * Transforms simple (i.e. except xml-path handling) xml-related stx-otx-commands
 * into iso-otx xml-namespace.
 */
public class SimpleXmlTransformer extends AbstractXsiTypeTransformer
{
	/**
	 * Keys are the registered source types; getDestXsiType returns null for any type not listed.
	 */
	private static Map<String, String> xsiTypes = new HashMap<>();
	
	static
	{
		xsiTypes.put("DeleteXmlChildNode", "DeleteXmlChildElement");
		xsiTypes.put("SetXmlNodeText", "SetXmlElementText");
		xsiTypes.put("GetXmlNodeText", "GetXmlElementText");
		xsiTypes.put("GetXmlChildElements", "GetXmlElementChildElements");
		
		xsiTypes.put("XmlNode", "XmlElement");
		xsiTypes.put("XmlNodeValue", "XmlElementValue");
		xsiTypes.put("XmlNodeVariable", "XmlElementVariable");
	}
	
    public SimpleXmlTransformer(AbstractConversionData data)
    {
        super(data);
        for(String xsiType : xsiTypes.keySet())
        {
            data.addTransformerByType(this, xsiType);
        }
    }
    
	@Override
	public String getDestNameSpace()
	{
		return "http://iso.org/OTX/1.0.0/XML";
	}

	@Override
	public String getDestXsiType(String sourceXsiType)
	{
		return xsiTypes.get(sourceXsiType);
	}

	@Override
	protected boolean doTransform(Element source, Element dest, Element destElement)
	{	
		String isoXmlNamespace = "http://iso.org/OTX/1.0.0/XML";
		if(destElement.getLocalName().equals("node"))
		{
			// The element is renamed in place, so its already converted content stays attached;
			// the method returns false in every case.
			getDestDoc().renameNode(destElement, isoXmlNamespace, (this.resolveNamespace(isoXmlNamespace) + "element"));	
		}
		
		return false;
	}

}
