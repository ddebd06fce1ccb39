/*
 * Converts an old-extension Assert action into a core Assert. The realisation found inside the
 * source's condition child becomes a core cond element, and the source's report child becomes a
 * core errorMessage. Each child is converted by whichever transformer the conversion data finds
 * fitting for it.
 */
package converter.transformers.toStx.fromOldOtx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class AssertTransformer extends BaseTransformer {

    public AssertTransformer(AbstractConversionData convData) {
        super(convData);
        // Registering under the type name Assert is what lets the conversion data pick this
        // transformer for such source elements.
        convData.addTransformerByType(this, "Assert");
    }

    @Override
    protected void processElementChild(Element sourceElement, Element destElement) {
        String coreDestNameSpace = getConvData().getCoreDestNameSpace();
        String coreDestPrefix = getConvData().getCoreDestPrefix();
        destElement.setAttributeNode(createXsiTypeAttr(coreDestPrefix + "Assert"));

        Element realisationElement = getChildElement(getChildElement(
                sourceElement, "http://www.softing.com/OTX/softingExtensions/Assert", "condition"), null, "realisation");
        Element condElement = getDestDoc().createElementNS(coreDestNameSpace, coreDestPrefix + "cond");
        // The condition is handed over before the report, so cond is processed ahead of
        // errorMessage for the same destElement.
        getConvData().findFittingTransformer(realisationElement).addElementChild(
                destElement, realisationElement, condElement);

        Element reportElement = getChildElement(
                sourceElement, "http://www.softing.com/OTX/softingExtensions/Assert", "report");
        Element errorElement = getDestDoc().createElementNS(coreDestNameSpace, coreDestPrefix + "errorMessage");
        getConvData().findFittingTransformer(reportElement).addElementChild(
                destElement, reportElement, errorElement);
    }
}
