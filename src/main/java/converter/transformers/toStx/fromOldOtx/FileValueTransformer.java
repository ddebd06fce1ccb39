/*
 * Converts the old File extension statements registered below into elements of the 3.0.0 File
 * namespace. processElementChild copies attributes and children and rewrites the xsi type under
 * the File prefix. The createElementInCorrectNS override changes how children are created: any
 * child from the old File namespace becomes a File namespace element typed FileValue, and all
 * other children use the base behaviour.
 */
package converter.transformers.toStx.fromOldOtx;

import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FileValueTransformer extends BaseTransformer {

    public FileValueTransformer(ConversionData convData) {
        super(convData);
        convData.addTransformerByTypes(this, "CloseFile", "GetFileName", "EndOfFileReached", "Write", "WriteLine", "WriteBytes",
                "Read", "ReadLine", "ReadBytes");
    }

    @Override
    protected void processElementChild(Element sourceElement, Element destElement) {
        String prefix = resolveNamespace("http://www.softing.com/SOTX/3.0.0/File");

        // Attributes are copied without the old xsi type first, so that the xsi type set on the
        // next line is the only one on the element.
        addAttrsWithoutXsiType(destElement, sourceElement);
        destElement.setAttributeNode(createXsiTypeAttr(prefix + getXsiType(sourceElement)));
        appendChilds(destElement, sourceElement, null, null, null);
    }

    @Override
    protected Element createElementInCorrectNS(Node baseNode) {
        Element element;
        // Only children in the old File namespace are rebuilt here, keeping their local name but
        // moving them under the new File namespace and prefix.
        if (baseNode.getNamespaceURI().equals("http://www.softing.com/OTX/softingExtensions/File")) {
            String prefix = resolveNamespace("http://www.softing.com/SOTX/3.0.0/File");
            element = getDestDoc().createElementNS("http://www.softing.com/SOTX/3.0.0/File",
                    prefix + baseNode.getLocalName());
            element.setAttributeNode(createXsiTypeAttr(prefix + "FileValue"));
        } else {
            // Children in any other namespace are created by the inherited logic unchanged.
            element = super.createElementInCorrectNS(baseNode);
        }
        return element;
    }
}
