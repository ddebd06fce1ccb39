/*
 * Handles ISO commands that have no STX counterpart. The constructor registers eight xsi types.
 * For each element of these types, it logs an error that names the type, then passes the element
 * unchanged to the namespace transformer's processElementChild.
 */
package converter.transformers.toStx.fromIsoOtx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;
import converter.transformers.toStx.NameSpaceTransformer;

import org.w3c.dom.Element;

/**
 * Transformers all OTX types to STX which cannot be converted 1:1.<br>
 */
public class NoConversionTransformer extends BaseTransformer {

	public NoConversionTransformer(final AbstractConversionData convData) {
		super(convData);
		convData.addTransformerByTypes(this, "ValidateXml", "SetXmlProcessingInstructions");
        convData.addTransformerByTypes(this, "CreateTempDirectory", "ReadFile", "WriteFile", "GetFilePath", "GetFilesFromDirectory");
        convData.addTransformerByTypes(this, "LocalizeQuantityToUnitGroup");
	}

	@Override
	protected void processElementChild(Element otxElement, Element stxElement) {
		String xsiType = getXsiType(otxElement);
		// This turns off post validation on the shared conversion data. Nothing here sets it back,
		// so one such command affects the rest of the conversion.
		getConvData().setPostValidate(false);
		getConvData().getLogger().writeError("The otx command '" + xsiType + "' cannot be converted.");
		((NameSpaceTransformer) getConvData().getNameSpaceTransformer()).processElementChild(otxElement, stxElement);
	}

}
