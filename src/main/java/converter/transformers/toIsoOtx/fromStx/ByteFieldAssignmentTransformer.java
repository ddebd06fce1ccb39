/*
 * Converts "Assignment" elements whose "term" child has an xsi type that GenericTermCalculator
 * reports as an STX byte field term. The destination becomes a core Assignment. Its "result" child
 * is converted by whichever transformer fits the source result. The source term is converted the
 * same way as the "byteField" of a new Util ByteFieldCopy term created under the assignment.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.dataStorage.GenericTermCalculator;
import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class ByteFieldAssignmentTransformer extends BaseTransformer
{
    public ByteFieldAssignmentTransformer(AbstractConversionData conversionData)
    {
        super(conversionData);
        conversionData.addTransformerByType(this, "Assignment");
    }

    @Override
    protected void processElementChild(Element srcElement, Element destElement)
    {
        String coreDestPrefix = getConvData().getCoreDestPrefix();
        String utilPrefix = resolveNamespace("http://iso.org/OTX/1.0.0/Util");
        setXsiType(destElement, getCoreDestNameSpace(), "Assignment");

        Element result = getDestDoc().createElementNS(getCoreDestNameSpace(), coreDestPrefix + "result");
        Element resultSrc = getChildElement(srcElement, null, "result");
        // The empty result node is handed to the transformer that fits the source result, which
        // fills it and adds it under the assignment.
        getConvData().findFittingTransformer(resultSrc).addElementChild(destElement, resultSrc, result);

        String byteFieldCopyType = utilPrefix + "ByteFieldCopy";
        Element byteFieldCopyTerm = createTermElement(destElement, byteFieldCopyType);

        Element byteField = getDestDoc().createElementNS("http://iso.org/OTX/1.0.0/Util", utilPrefix + "byteField");
        Element byteFieldSrc = getChildElement(srcElement, null, "term");
        getConvData().findFittingTransformer(byteFieldSrc).addElementChild(byteFieldCopyTerm, byteFieldSrc, byteField);
    }

    @Override
    public boolean isFittingTransformer(Element element)
    {
        // An assignment without a "term" child never fits this transformer.
        Element term = getChildElement(element, null, "term");
        if (term == null) {
            return false;
        }
        return GenericTermCalculator.isStxByteFieldTerm(getXsiType(term));
    }
}
