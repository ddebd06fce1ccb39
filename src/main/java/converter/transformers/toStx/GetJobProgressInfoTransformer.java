/*
 * Registers for GetJobProgress and GetJobInfo terms and extends the base element creation so that
 * an element from the OTX Job namespace also gets an xsi:type of DiagServiceValue in the SOTX
 * DiagCom namespace.
 */
package converter.transformers.toStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GetJobProgressInfoTransformer extends BaseTransformer {

  public GetJobProgressInfoTransformer(AbstractConversionData aConverterData) {
    super(aConverterData);
    aConverterData.addTransformerByTypes(this, "GetJobProgress", "GetJobInfo");
  }

  @Override
  protected Element createElementInCorrectNS(Node aSrc) {
    Element res = super.createElementInCorrectNS(aSrc);

    // Elements from other namespaces keep whatever the base method created.
    if (aSrc.getNamespaceURI().equals("http://iso.org/OTX/1.0.0/Job")) {
      res.setAttributeNode(
          createXsiTypeAttr(resolveNamespace("http://www.softing.com/SOTX/3.0.0/DiagCom") + "DiagServiceValue"));
    }
    return res;
  }


}
