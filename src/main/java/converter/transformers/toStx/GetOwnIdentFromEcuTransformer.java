/*
 * Converts the GetOwnIdentFromEcu function into the SOTX Flash namespace, using the parent's
 * attribute and child copying. An empty comChannel child is added first because the source has
 * nothing to fill it. Post-validation is then disabled, and an error asks the user to add the
 * argument by hand.
 */
package converter.transformers.toStx;

import converter.transformers.AbstractConversionData;

import org.w3c.dom.Element;

/**
 * Transforms GetOwnIdentFromEcu function
 * SOTX destination namespace: Flash (http://www.softing.com/SOTX/3.0.0/Flash)
 */
public class GetOwnIdentFromEcuTransformer extends AbstractXsiTypeTransformer {
  private final static String GET_OWN_IDENT_FROM_ECU = "GetOwnIdentFromEcu";

  @Override
  public String getDestNameSpace() {
    return "http://www.softing.com/SOTX/3.0.0/Flash";
  }

  public GetOwnIdentFromEcuTransformer(AbstractConversionData aConverterData) {
    super(aConverterData);
    aConverterData.addTransformerByType(this, GET_OWN_IDENT_FROM_ECU);
  }

  @Override
  protected void processElementChild(Element aSrc, Element aDest) {
    // generate empty comChannel, it has to be filled in manually
    createNodeWithNS(aDest, getDestNameSpace(), "comChannel", null);

    super.processElementChild(aSrc, aDest);

    // The output still holds an empty comChannel, so validation after conversion is switched off
    // for this run.
    getConvData().setPostValidate(false);
    getConvData().getLogger().writeError(
        "The otx command '" + GET_OWN_IDENT_FROM_ECU + "' cannot be converted entirely. Please insert the missing 'ComChannel' argument manually.");

  }
}
