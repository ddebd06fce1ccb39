/*
 * Handles ElementIsList and ElementIsMap terms and removes their failOnMissingProperty child with
 * a warning; every other child returns false.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class ElementIsListTransformer extends BaseTransformer {

	public ElementIsListTransformer(AbstractConversionData convData) {
		super(convData);
		convData.addTransformerByTypes(this, "ElementIsList", "ElementIsMap");
	}

	protected boolean doTransform(Element srcEl, Element destEl, Element destChild) {
		// Matches on the local name alone, so the source prefix does not matter.
		if(srcEl.getLocalName().equals("failOnMissingProperty")) {
			getConvData().getLogger().writeWarning("The parameter 'failOnMissingProperty' in '" + getXsiType(destEl) + "' is not convertable and will be removed.");
			return true;
		}
		
		return false;
	}
	
}
