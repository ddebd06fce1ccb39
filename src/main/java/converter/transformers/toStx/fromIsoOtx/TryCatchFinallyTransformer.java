/*
 * Handles ISO handler elements, which are registered by element name, not by xsi type. After the
 * default conversion, if the resulting realisation has neither a catch nor a finally, it logs this
 * and adds an empty finally.
 */
package converter.transformers.toStx.fromIsoOtx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

/**
 * Transforms ISO Try handlers to STX.<br>
 * Adds "finally" if finally and catch are missing.  
 */
public class TryCatchFinallyTransformer extends BaseTransformer {

	public TryCatchFinallyTransformer(final AbstractConversionData convData) {
		super(convData);
		convData.addTransformerByName(this, "http://iso.org/OTX/1.0.0", "handler");
	}

	@Override
	protected void processElementChild(final Element otxElement, final Element stxElement) {
		super.processElementChild(otxElement, stxElement);
        Element realisation = getChildElement(stxElement, "http://www.softing.com/SOTX/3.0.0", "realisation");
        // A handler converted without a realisation is left as it is.
        if (realisation == null)
        	return;
        Element catch_ = getChildElement(realisation, "http://www.softing.com/SOTX/3.0.0", "catch");
        Element finally_ = getChildElement(realisation, "http://www.softing.com/SOTX/3.0.0", "finally");
		if (catch_ == null && finally_ == null) {
			getConvData().getLogger().writeInfo("Curing iso violation: Adding 'finally' to invalid 'try' without 'catch'/'finally'");
			createCoreNode(realisation, "finally", null);
		}
	}
}
