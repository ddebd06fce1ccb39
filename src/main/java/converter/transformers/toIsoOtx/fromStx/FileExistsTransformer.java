/*
 * Rewrites a FileExists term as a LogicOr of IsFile and IsDirectory over the same source file, so
 * that either kind of entry satisfies the check.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class FileExistsTransformer extends BaseTransformer {
    public FileExistsTransformer(ConversionData convData) {
        super(convData);
        convData.addTransformerByTypes(this, "FileExists");
    }

    @Override
    protected void processElementChild(Element srcElem, Element destElem) {
        String fileNs = "http://iso.org/OTX/1.0.0/File";
        String filePrefix = resolveNamespace(fileNs);

        destElem.setAttributeNode(createXsiTypeAttr(getConvData().getCoreDestPrefix() + "LogicOr"));
        Element isFileTerm = createTermElement(destElem, filePrefix + "IsFile");
        Element isDirectoryTerm = createTermElement(destElem, filePrefix + "IsDirectory");

        // The one source file element is converted twice, once into each term's own path child.
        // findFittingTransformer is called again for the second conversion.
        Element file = getChildElement(srcElem, "http://www.softing.com/SOTX/3.0.0/File", "file");
        Element isFilePath = getDestDoc().createElementNS(fileNs, filePrefix + "path");
        getConvData().findFittingTransformer(file).addElementChild(isFileTerm, file, isFilePath);

        Element isDirectoryPath = getDestDoc().createElementNS(fileNs, filePrefix + "path");
        getConvData().findFittingTransformer(file).addElementChild(isDirectoryTerm, file, isDirectoryPath);
    }
}
