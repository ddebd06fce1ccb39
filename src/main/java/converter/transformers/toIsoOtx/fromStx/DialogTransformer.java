/*
 * Moves the four dialog types into the HMI namespace through the shared xsi-type transformer base.
 * It drops any child named timeout and logs a warning that names the dialog's type.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.toStx.AbstractXsiTypeTransformer;

import org.w3c.dom.Element;

public class DialogTransformer extends AbstractXsiTypeTransformer {

	public DialogTransformer(AbstractConversionData convData) {
		super(convData);
		convData.addTransformerByTypes(this, "ConfirmDialog", "ShowDocumentDialog", "ChoiceDialog", "InputDialog");
	}

	/**
	 * Gives the destination namespace for the types listed in the constructor.
	 */
	public String getDestNameSpace() {
		return "http://iso.org/OTX/1.0.0/HMI";
	}
	
	protected boolean doTransform(Element srcEl, Element destEl, Element destChild) {
		// Compares local names, so a timeout child is dropped whatever its prefix; any other child
		// returns false.
		if(srcEl.getLocalName().equals("timeout")) {
			getConvData().getLogger().writeWarning("The parameter 'timeout' in '" + getXsiType(destEl) + "' is not convertable and will be removed.");
			return true;
		}
		
		return false;
	}

	protected void processElementChild(Element srcEl, Element destEl) {
		super.processElementChild(srcEl, destEl);
	}
	
}
