/*
 * Moves the GetOwnIdentFromEcu term into the ISO Flash namespace and drops its comChannel
 * parameter with a warning.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.toStx.AbstractXsiTypeTransformer;

import org.w3c.dom.Element;

public class GetOwnIdentFromEcuTransformer extends AbstractXsiTypeTransformer {
    private static final String GET_OWN_IDENT_FROM_ECU = "GetOwnIdentFromEcu";

    public GetOwnIdentFromEcuTransformer(AbstractConversionData convData) {
        super(convData);
        convData.addTransformerByType(this, GET_OWN_IDENT_FROM_ECU);
    }

    @Override
    public String getDestNameSpace() {
        return "http://iso.org/OTX/1.0.0/Flash";
    }

    @Override
    protected boolean doTransform(Element srcElem, Element destElem, Element destChild) {
        // Only the comChannel child is intercepted, matched by local name alone. It returns true
        // after the warning, and every other child returns false.
        if (srcElem.getLocalName().equals("comChannel")) {
            getConvData().getLogger().writeWarning("The parameter 'comChannel' was removed from the otx-term 'GetOwnIdentFromEcu'. This term will probably not work as expected anymore.");
            return true;
        }
        return false;
    }
}
