/*
 * Converts an IsDirectory term into the ISO file namespace, passing its directory child as the
 * path.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class IsDirectoryTransformer extends BaseTransformer{

    private static final String IS_DIRECTORY = "IsDirectory";
    public IsDirectoryTransformer(ConversionData convData) {
        super(convData);
        convData.addTransformerByTypes(this,IS_DIRECTORY);
    }

    @Override
    protected void processElementChild(Element srcElem, Element destElem) {
        String fileNs="http://iso.org/OTX/1.0.0/File";
        String filePrefix=resolveNamespace(fileNs);
        destElem.setAttributeNode(createXsiTypeAttr(filePrefix + IS_DIRECTORY));
        Element dir=getChildElement(srcElem,"http://www.softing.com/SOTX/3.0.0/File","directory");
        Element path=getDestDoc().createElementNS(fileNs,filePrefix + "path");
        // When the source has no directory child, the term is written without a path and the
        // created path element stays detached.
        if(dir!=null){
            getConvData().findFittingTransformer(dir).addElementChild(destElem,dir,path);
        }

    }

}
