/*
 * Removes ISO core container elements, such as imports or declarations, that hold none of their
 * expected child elements. The transformer is registered by name, and isFittingTransformer accepts
 * an element only when no expected child is found. processElementChild then logs the removal and
 * detaches the destination element from its parent.
 */
package converter.transformers.toStx.fromIsoOtx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class InvalidEmptyNodeTransformer extends BaseTransformer
{
	public InvalidEmptyNodeTransformer(AbstractConversionData convData)
	{
		super(convData);
		// we have to look at procedures and declarations as well, as those tags can contain
		// child tags.
		convData.addTransformerByName(this, "http://iso.org/OTX/1.0.0", "signatures");
		convData.addTransformerByName(this, "http://iso.org/OTX/1.0.0", "imports");
		convData.addTransformerByName(this, "http://iso.org/OTX/1.0.0", "validities");
		convData.addTransformerByName(this, "http://iso.org/OTX/1.0.0", "declarations");
		convData.addTransformerByName(this, "http://iso.org/OTX/1.0.0", "comments");
		convData.addTransformerByName(this, "http://iso.org/OTX/1.0.0", "procedures");
	}

	@Override
	public boolean isFittingTransformer(Element elem)
	{
		String nodeName = elem.getLocalName();
		List<String> validChildNames = new ArrayList<>();
		// Any other local name leaves the list empty, so the loop below does nothing and the
		// method returns true.
		switch(nodeName)
		{
			case "signatures":
				validChildNames.add("signature");
				break;
			case "imports":
				validChildNames.add("import");
				break;
			case "validities":
				validChildNames.add("validity");
				break;
			case "declarations":
				validChildNames.add("constant");
				validChildNames.add("variable");
				validChildNames.add("context");
				validChildNames.add("statevariable");
				break;
			case "comments":
				validChildNames.add("comment");
				break;
			case "procedures":
				validChildNames.add("procedure");
				break;
		}

		//check if there is a nonempty element inside.
		for(String validName : validChildNames)
		{
			// Example: a declarations element with one variable child returns false and is kept.
			// One with no constant, variable, context or statevariable child returns true and is
			// removed.
			Element childElem = getChildElement(elem, "http://iso.org/OTX/1.0.0",
					validName);
			if(childElem != null)
				return false;
		}

		return true;
	}

	@Override
	protected void processElementChild(Element sourceElem, Element destElem)
	{
		getConvData().getLogger().writeInfo("Curing iso violation: Removing " +
				"invalid empty tag '" + destElem.getNodeName() +  "'.");
		// destElem must already be attached to a parent, since the parent is used without a null
		// check.
		destElem.getParentNode().removeChild(destElem);
	}
}
