/*
 * Carries ReplaceSubString over to the StringUtil namespace. doTransform reports the source length
 * parameter as an error because it cannot be converted.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.toStx.AbstractXsiTypeTransformer;

import org.w3c.dom.Element;

public class ReplaceSubStringTransformer extends AbstractXsiTypeTransformer
{

  public ReplaceSubStringTransformer(AbstractConversionData convData)
  {
    super(convData);
    convData.addTransformerByTypes(this, "ReplaceSubString");
  }

  @Override
  public String getDestNameSpace()
  {
    return "http://iso.org/OTX/1.0.0/StringUtil";
  }
  
  @Override
  protected boolean doTransform(Element srcElem, Element destElem, Element destChild)
  {
    String toRemove = srcElem.getLocalName();
    // Only a child named length gives true. Every other child gives false, and the error names the
    // destination element's xsi type.
    boolean found = (toRemove.equals("length"));
    if (found)
    {
      this.getConvData().getLogger().writeError("The parameter 'length' in '"+this.getXsiType(destElem)+"' cannot be converted.");
    }
    return found;
  }

}
