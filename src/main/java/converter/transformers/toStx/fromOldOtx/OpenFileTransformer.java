/*
 * Rewrites an old OpenFile action as a core Assignment. The result side is a File variable built
 * from the source's file child. The term side is a File OpenFile term: its path is converted from
 * the source's path child, and its readOnly, encoding and append literals are derived from source
 * attributes.
 */
package converter.transformers.toStx.fromOldOtx;

import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class OpenFileTransformer extends BaseTransformer {

    public OpenFileTransformer(ConversionData convData) {
        super(convData);
        convData.addTransformerByType(this, "OpenFile");
    }

    @Override
    protected void processElementChild(Element sourceElement, Element destElement) {
        destElement.setAttributeNode(createXsiTypeAttr(getConvData().getCoreDestPrefix() + "Assignment"));
        // The result element is created before the term, which puts result ahead of term among the
        // children of the assignment.
        createResultElement(destElement, sourceElement);
        createTermElement(destElement, sourceElement);
    }

    private void createResultElement(Element destElement, Element sourceElement) {
        Element fileElement = getChildElement(sourceElement, "http://www.softing.com/OTX/softingExtensions/File", "file");
        // The source file child becomes a result element in the core namespace, typed as a File
        // FileVariable.
        createVariableFromVariable(destElement, getCoreDestNameSpace(), "result",
                "http://www.softing.com/SOTX/3.0.0/File", "FileVariable", fileElement);
    }

    private void createTermElement(Element destElement, Element sourceElement) {
        String coreDestPrefix = getConvData().getCoreDestPrefix();
        // create "term" element
        String fileNameSpace = "http://www.softing.com/SOTX/3.0.0/File";
        String filePrefix = resolveNamespace(fileNameSpace);
        String stringUtilPrefix = resolveNamespace("http://www.softing.com/SOTX/3.0.0/StringUtil");

        // This two-argument call resolves to a different overload from the private method it sits
        // in; it is the helper that creates the term element carrying the given xsi type.
        Element termElement = createTermElement(destElement, filePrefix + "OpenFile");

        // file/path
        Element pathElement = getChildElement(sourceElement, "http://www.softing.com/OTX/softingExtensions/File", "path");
        Element pathDestElement = getDestDoc().createElementNS(fileNameSpace, filePrefix + "path");
        // The path can be any expression, so it is converted by whichever transformer fits it
        // rather than being copied.
        getConvData().findFittingTransformer(pathElement)
                .addElementChild(termElement, pathElement, pathDestElement);

        // file/readOnly
        String readOnlyValue = sourceElement.getAttribute("access").equals("READ-WRITE") ? "false" : "true";
        // file/encoding
        String encodingValue = sourceElement.hasAttribute("encoding") ? sourceElement.getAttribute("encoding") : "UTF-8";
        // file/append
        String appendValue = sourceElement.hasAttribute("atEnd") ? sourceElement.getAttribute("atEnd") : "false";

        // readOnly is false only when access is exactly READ-WRITE. A missing access attribute
        // reads as an empty string through DOM getAttribute, so it yields true. encoding defaults
        // to UTF-8, and append copies atEnd verbatim, defaulting to false.
        createLiteralElement(termElement, fileNameSpace, "readOnly", coreDestPrefix + "BooleanLiteral", readOnlyValue);
        createLiteralElement(termElement, fileNameSpace, "encoding", stringUtilPrefix + "EncodingLiteral", encodingValue);
        createLiteralElement(termElement, fileNameSpace, "append", coreDestPrefix + "BooleanLiteral", appendValue);

    }
}
