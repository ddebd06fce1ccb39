/*
 * Handles ToByteField and ToString terms. A ToByteField whose operand GenericTermCalculator
 * classes as a string term, or a ToString whose operand is a byte field term, becomes a StringUtil
 * Encode or Decode with a fixed UTF-8 encoding literal. Any other operand goes to the shared
 * namespace transformer instead.
 */
package converter.transformers.toStx;

import converter.dataStorage.GenericTermCalculator;
import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

/**
 * Supports Encode and Decode Term
 */
public class ToByteFieldToStringTransformer extends BaseTransformer {

  /** Constructor */
  public ToByteFieldToStringTransformer(AbstractConversionData aConverterData) {
    super(aConverterData);
    aConverterData.addTransformerByTypes(this, "ToByteField", "ToString");
  }

  @Override
  protected void processElementChild(Element aSrc, Element aDest) {
    boolean isToByteField = getXsiType(aSrc).equals("ToByteField");
    Element term = getChildElement(aSrc, "http://iso.org/OTX/1.0.0", "term");
    // The check depends on the direction: ToString over a byte field term becomes Decode, while
    // ToString over an integer term takes the else branch.
    if (isToByteField ? GenericTermCalculator.isOtx2StringTerm(getXsiType(term))
        : GenericTermCalculator.isOtx2ByteFieldTerm(getXsiType(term))) {
      addAttrsWithoutXsiType(aDest, aSrc);

      transformToEncodeDecode(aDest, term, isToByteField);
    } else {
      ((NameSpaceTransformer) getConvData().getNameSpaceTransformer()).processElementChild(aSrc, aDest);
    }
  }

  /**
   * String UTF-8 can be mapped directly
   */
  protected void transformToEncodeDecode(Element aDest, Element aTerm, boolean isToByteField) {
    String ns = "http://www.softing.com/SOTX/3.0.0/StringUtil";
    String prefix = resolveNamespace(ns);

    aDest.setAttributeNode(createXsiTypeAttr(prefix + (isToByteField ? "Encode" : "Decode")));

    // The encoding element is appended before the operand is converted, so the children are
    // ordered as encoding first, then string or bytes.
    Element enc = getDestDoc().createElementNS(ns, prefix + "encoding");
    enc.setAttributeNode(createXsiTypeAttr(prefix + "EncodingLiteral"));
    enc.setAttributeNode(createAttr("value", "UTF-8"));
    aDest.appendChild(enc);

    String elName = prefix + (isToByteField ? "string" : "bytes");
    Element operand = getDestDoc().createElementNS(ns, elName);

    getConvData().findFittingTransformer(aTerm).addElementChild(aDest, aTerm, operand);
  }
}
