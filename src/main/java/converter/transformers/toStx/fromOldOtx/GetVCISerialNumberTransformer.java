package converter.transformers.toStx.fromOldOtx;

import converter.transformers.AbstractConversionData;
import converter.transformers.toStx.AbstractXsiTypeTransformer;

import org.w3c.dom.Element;

/**
 * Moves GetVCISerialNumber into the destination DiagCom namespace.
 */
public class GetVCISerialNumberTransformer extends AbstractXsiTypeTransformer {

    public GetVCISerialNumberTransformer(AbstractConversionData convData) {
        super(convData);
        convData.addTransformerByType(this, "GetVCISerialNumber");
    }

    @Override
    public String getDestNameSpace() {
        return "http://www.softing.com/SOTX/3.0.0/DiagCom";
    }

    @Override
    protected boolean doTransform(Element parentElement, Element destElement, Element childElement) {
        String namespaceURI = childElement.getNamespaceURI();
        // Only under a comChannel parent is the child renamed to term, and it keeps its own
        // namespace. Any other parent leaves it unchanged.
        if (parentElement.getLocalName().equals("comChannel"))
            getConvData().getDestDoc().renameNode(childElement, namespaceURI,
                    resolveNamespace(namespaceURI) + "term");
        return false;
    }
}
