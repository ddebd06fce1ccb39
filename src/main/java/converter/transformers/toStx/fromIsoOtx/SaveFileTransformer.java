/*
 * Removes ISO SaveFile from the output. Instead of filling stxElement, it detaches stxElement's
 * parent from that parent's parent, which drops the new node with it.
 */
package converter.transformers.toStx.fromIsoOtx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

/**
 * Removes the element enclosing ISO SaveFile.<br>
 */
public class SaveFileTransformer extends BaseTransformer {

	public SaveFileTransformer(final AbstractConversionData convData) {
		super(convData);
		convData.addTransformerByType(this, "SaveFile");
	}

	@Override
	protected void processElementChild(final Element otxElement, final Element stxElement) {
		// remove the enclosing element
		Element parent = (Element) stxElement.getParentNode();
		parent.getParentNode().removeChild(parent);
	}
}
