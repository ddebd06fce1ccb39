/*
 * Converts ReplaceSubString using the namespace-transformer logic inherited from the STX-to-ISO
 * converter, forcing the StringUtil namespace for it. After that conversion, it appends a length
 * integer literal of -1 to the result.
 */
package converter.transformers.toStx.fromOldOtx;

import converter.transformers.BaseNameSpaceTransformer;
import converter.transformers.toIsoOtx.fromStx.NameSpaceTransformer;

import org.w3c.dom.Element;

public class ReplaceSubStringTransformer extends NameSpaceTransformer {

    public ReplaceSubStringTransformer(ConversionData convData) {
        super(convData);
        convData.addTransformerByType(this, "ReplaceSubString");
    }

    @Override
    protected void processElementChild(Element sourceElement, Element destElement) {
        // The inherited conversion runs first, so the length literal is appended after all
        // converted children.
        super.processElementChild(sourceElement, destElement);

        // add "length" literal with value -1
        createLiteralElement(destElement, "http://www.softing.com/SOTX/3.0.0/StringUtil", "length", getConvData()
                .getCoreDestPrefix() + "IntegerLiteral", "-1");
    }

    @Override
    protected BaseNameSpaceTransformer.GetNewPrefixAndNSResult getNewPrefixAndNS(Element sourceElement, Element destElement, String srcType,
            String sourcePrefix, String sourceNameSpace) {
        String stringUtilNameSpace = "http://www.softing.com/SOTX/3.0.0/StringUtil";
        // Every argument is ignored: the element is always placed in the StringUtil namespace
        // under its resolved prefix.
        return new BaseNameSpaceTransformer.GetNewPrefixAndNSResult(false, stringUtilNameSpace, resolveNamespace(stringUtilNameSpace));
    }
}
