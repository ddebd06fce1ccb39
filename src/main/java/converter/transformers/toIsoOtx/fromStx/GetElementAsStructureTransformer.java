package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

/**
 * GetElementAsStructure keeps its default conversion. Only the jsonPointer child is handled here.
 */
public class GetElementAsStructureTransformer extends BaseTransformer {
    public GetElementAsStructureTransformer(AbstractConversionData convData) {
        super(convData);
        convData.addTransformerByTypes(this, "GetElementAsStructure");
    }

    @Override
    protected boolean doTransform(Element srcElem, Element destElem, Element destChild) {
        //there is no way to transform the parameter 'jsonPointer' acording to predefined rules.
        //to avoid deleting the node completely, just raise a warning.
        if(srcElem.getLocalName().equals("jsonPointer"))
        {
            // Returning true marks jsonPointer as handled, so it is left out of the output while
            // the term itself is kept.
            getConvData().getLogger().writeWarning("The parameter 'jsonPointer' in '" + getXsiType(destElem) + "'. This term will probably not work as expected anymore.");
            return true;
        }
        return false;
    }
}
