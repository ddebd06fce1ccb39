/*
 * Converts IntegerLiteral terms through the base class, then retypes them in the core namespace
 * and removes displayBase.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class IntegerLiteralTransformer extends BaseTransformer {
    private static final String INTEGERLITERAL = "IntegerLiteral";

    public IntegerLiteralTransformer(ConversionData convData) {
        super(convData);
        convData.addTransformerByTypes(this, INTEGERLITERAL);
    }

    @Override
    protected void processElementChild(Element srcElem, Element destElem) {
        // The base conversion runs first, so the xsi:type set below and the displayBase removal
        // apply to its output and are not overwritten by it.
        super.processElementChild(srcElem, destElem);

        setXsiType(destElem, getCoreDestNameSpace(), getXsiType(srcElem));

        if(destElem.hasAttribute("displayBase"))
            destElem.removeAttribute("displayBase");
    }
}
