/*
 * Maps File, FileValue and FileVariable elements into the ISO file namespace as read handles,
 * copying attributes other than xsi:type and the children.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class FileHandleTransformer extends BaseTransformer {
    public FileHandleTransformer(AbstractConversionData convData) {
        super(convData);
        convData.addTransformerByTypes(this, "File", "FileValue", "FileVariable");
    }

    @Override
    protected void processElementChild(Element srcElem, Element destElem) {
        addAttrsWithoutXsiType(destElem, srcElem);

        final String xsiType = getXsiType(srcElem);
        // replace swaps every occurrence of File. For example, FileVariable becomes
        // FileReadHandleVariable, FileValue becomes FileReadHandleValue and File becomes
        // FileReadHandle.
        setXsiType(destElem, "http://iso.org/OTX/1.0.0/File", xsiType.replace("File", "FileReadHandle"));

        appendChilds(destElem, srcElem, null,null ,null);
    }
}
