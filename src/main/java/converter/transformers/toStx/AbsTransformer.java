package converter.transformers.toStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

/**
 * Transforms Abs term and adds the required ToFloat term.
 */
public class AbsTransformer extends BaseTransformer {

  public AbsTransformer(AbstractConversionData aConverterData) {
    super(aConverterData);
    aConverterData.addTransformerByType(this, "Abs");
  }

  @Override
  protected void processElementChild(Element aSrc, Element aDest) {
    addAttrsWithoutXsiType(aDest, aSrc);
    // The source Abs becomes a ToFloat term whose only operand is an AbsoluteValue term.
    aDest.setAttributeNode(createXsiTypeAttr(getConvData().getCoreDestPrefix() + "ToFloat"));

    Element term = createTermElement(aDest, getConvData().getCoreDestPrefix() + "AbsoluteValue");

    Element srcNumeral = getChildElement(aSrc, "http://iso.org/OTX/1.0.0/Math", "numeral");
    Element numeral =
        getDestDoc().createElementNS("http://www.softing.com/SOTX/3.0.0", getConvData().getCoreDestPrefix() + "numeral");

    // The Math numeral is converted by whichever transformer fits it and becomes the core numeral
    // of the AbsoluteValue term.
    getConvData().findFittingTransformer(srcNumeral).addElementChild(term, srcNumeral, numeral);
  }
}
