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
    protected boolean doTransform(Element sourceChild, Element destParent, Element destChild) {
        String namespaceURI = destChild.getNamespaceURI();
        // Only when the source child is itself named comChannel is its dest child renamed to
        // term, keeping its own namespace. Any other child is left unchanged.
        if (sourceChild.getLocalName().equals("comChannel"))
            getConvData().getDestDoc().renameNode(destChild, namespaceURI,
                    resolveNamespace(namespaceURI) + "term");
        return false;
    }
}
