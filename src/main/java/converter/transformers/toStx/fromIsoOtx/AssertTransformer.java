/*
 * Handles elements of type "Assert", moving them to the destination core namespace and renaming
 * their "condition" child to "cond".
 */
package converter.transformers.toStx.fromIsoOtx;

import converter.transformers.AbstractConversionData;
import converter.transformers.toStx.AbstractXsiTypeTransformer;

import org.w3c.dom.Element;

public class AssertTransformer extends AbstractXsiTypeTransformer
{
	public AssertTransformer(AbstractConversionData convData)
	{
		super(convData);
		convData.addTransformerByType(this, "Assert");
	}

	@Override
	public String getDestNameSpace()
	{
		return getCoreDestNameSpace();
	}

	@Override
	protected boolean doTransform(Element sourceElem, Element destElem, Element destChild)
	{
		// Renames the already created destination child in place under the core prefix; other
		// children are left as they are, and false is returned either way.
		if(sourceElem.getLocalName().equals("condition"))
			getDestDoc().renameNode(destChild,
					getCoreDestNameSpace(), getConvData().getCoreDestPrefix() + "cond");
		return false;
	}
}
