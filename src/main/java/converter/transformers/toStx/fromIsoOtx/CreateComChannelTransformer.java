/*
 * Rewrites a CreateComChannel term as a destination DiagCom GetComChannel. The type is replaced,
 * and the identifier and optional ecuVariantName children are converted into newly created DiagCom
 * elements by each child's own fitting transformer. A startCommunication literal is then appended.
 */
package converter.transformers.toStx.fromIsoOtx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class CreateComChannelTransformer extends BaseTransformer
{
	public CreateComChannelTransformer(AbstractConversionData convData)
	{
		super(convData);
		convData.addTransformerByType(this, "CreateComChannel");
	}

	@Override
	protected void processElementChild(Element sourceElem, Element destElem)
	{
		String namespace = "http://www.softing.com/SOTX/3.0.0/DiagCom";

		String prefix = resolveNamespace(namespace);

		destElem.setAttributeNode(createXsiTypeAttr(prefix + "GetComChannel"));


		// Unlike ecuVariantName below, the identifier is looked up without a null check, so the
		// source is expected to always carry one.
		Element childElementIdentifier = getChildElement(sourceElem,
				"http://iso.org/OTX/1.0.0/DiagComPlus", "identifier");
		Element identifierElement = getDestDoc().createElementNS(namespace, prefix + "identifier");
		getConvData().findFittingTransformer(childElementIdentifier).addElementChild(destElem, childElementIdentifier, identifierElement);


		Element childElementEcuVariantName = getChildElement(sourceElem,
				"http://iso.org/OTX/1.0.0/DiagComPlus", "ecuVariantName");
		if(childElementEcuVariantName != null)
		{
			Element ecuVariantNameElement = getDestDoc().createElementNS(namespace, prefix + "ecuVariantName");
			getConvData().findFittingTransformer(childElementEcuVariantName).addElementChild(destElem, childElementEcuVariantName, ecuVariantNameElement);
		}


		// Nothing is read from the source for this child; every converted element gets the fixed
		// value NO_STARTCOMMUNICATION.
		Element startComElement = getDestDoc().createElementNS(namespace, prefix + "startCommunication");
		destElem.appendChild(startComElement);
		startComElement.setAttributeNode(createXsiTypeAttr(prefix + "StartComBehaviorLiteral"));
		startComElement.setAttribute("value", "NO_STARTCOMMUNICATION");
	}
}
