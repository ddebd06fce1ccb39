package converter.transformers.toStx.fromIsoOtx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class CopyByteFieldTransformer extends BaseTransformer
{
	public CopyByteFieldTransformer(AbstractConversionData convData)
	{
		super(convData);
		convData.addTransformerByType(this, "ByteFieldCopy");
	}

	/**
	 * The ByteFieldCopy wrapper is replaced by its converted byteField child. destElem is
	 * detached, and the child's transformer adds its result to the former parent.
	 */
	@Override
	protected void processElementChild(Element sourceElem, Element destElem)
	{
		// TODO should return an object...
		// TODO ... so that parentNode does not have to be calculated like this:
		Element byteField = getChildElement(sourceElem, null, "byteField");
		// The parent is captured before the removal, because a detached node no longer has one.
		Element parentNode = (Element) destElem.getParentNode();
		parentNode.removeChild(destElem);
		getConvData().findFittingTransformer(byteField).addElementChild(parentNode, byteField, destElem);
	}
}
