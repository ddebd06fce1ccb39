/*
 * Rewrites SetActiveFilename as SetActiveFile in the FlashPlus namespace. It maps three source
 * children from the source Flash namespace: block and session keep their names, and path becomes
 * filePath. Each destination child is created here and filled by whichever transformer fits the
 * matching source child.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SetActiveFilenameTransformer extends BaseTransformer {
  public SetActiveFilenameTransformer(AbstractConversionData convData) {
    super(convData);

    convData.addTransformerByType(this,  "SetActiveFilename");
  }

  @Override
  protected void processElementChild(Element currElement, Element destElement) {
    String currNameSpace = "http://iso.org/OTX/1.0.0/FlashPlus";
    String prefix = this.resolveNamespace(currNameSpace);
    
    // The xsi type carries the prefix that resolveNamespace returned for the FlashPlus namespace.
    Attr xsiTypeAttr = this.createXsiTypeAttr(prefix+"SetActiveFile");
    destElement.setAttributeNode(xsiTypeAttr);
    
    // block
    String namespace = "http://www.softing.com/SOTX/3.0.0/Flash";   
    // Source children are looked up in the source Flash namespace. Destination children are
    // created in FlashPlus with the same prefix.
    Element srcChild = this.getChildElement(currElement, namespace, "block");
    
    Document destDoc = this.getDestDoc();
    Element destChild = destDoc.createElementNS(currNameSpace, prefix+"block");
    
    // The three calls run in the order block, filePath, session, and all use the single
    // destination document fetched above.
    this.getConvData().findFittingTransformer(srcChild).addElementChild(destElement, srcChild, destChild);
    
    // filePath
    srcChild = this.getChildElement(currElement, namespace, "path");
    
    destChild = destDoc.createElementNS(currNameSpace, prefix+"filePath");
    
    this.getConvData().findFittingTransformer(srcChild).addElementChild(destElement, srcChild, destChild);
    
    // session
    srcChild = this.getChildElement(currElement, namespace, "session");
    
    destChild = destDoc.createElementNS(currNameSpace, prefix+"session");
    
    this.getConvData().findFittingTransformer(srcChild).addElementChild(destElement, srcChild, destChild);
  }
}
