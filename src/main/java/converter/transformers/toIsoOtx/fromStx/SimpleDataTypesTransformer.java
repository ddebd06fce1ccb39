/*
 * Moves EnumerationLiteral and GetEnumerationByName into the DataType namespace. The only
 * structural change, made in doTransform, is renaming the name child.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.toStx.AbstractXsiTypeTransformer;

import org.w3c.dom.Element;

public class SimpleDataTypesTransformer extends AbstractXsiTypeTransformer
{
  public SimpleDataTypesTransformer(AbstractConversionData convData)
  {
    super(convData);
    
    convData.addTransformerByTypes(this, "EnumerationLiteral", "GetEnumerationByName");
  }

  @Override
  public String getDestNameSpace()
  {
    return "http://iso.org/OTX/1.0.0/DataType";
  }

  @Override
  protected boolean doTransform(Element srcElem, Element destElem,
      Element destChild)
  {
    // A 'name' child renames destChild to 'elementName' within destChild's own namespace. Every
    // child, including 'name', gets false back.
    String currNameSpace = destChild.getNamespaceURI();
    String srcLocalName = srcElem.getLocalName();
    
    if (srcLocalName.equals("name"))
    {
      // The prefix comes from resolveNamespace for destChild's own namespace, so the node keeps
      // its namespace and only its local name changes to elementName.
      this.getDestDoc().renameNode(destChild, currNameSpace, this.resolveNamespace(currNameSpace)+"elementName");
    }
    
    return false;
  }

}
