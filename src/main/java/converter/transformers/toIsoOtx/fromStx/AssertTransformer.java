/*
 * Handles "Assert" elements, placing them in the OTX Assertion namespace returned by
 * getDestNameSpace. doTransform renames a "cond" child to "condition", keeping the destination
 * element's namespace and prefix. It returns false for every child.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.toStx.AbstractXsiTypeTransformer;

import org.w3c.dom.Element;

public class AssertTransformer extends AbstractXsiTypeTransformer
{

    public AssertTransformer(AbstractConversionData conversionData)
    {
        super(conversionData);
        conversionData.addTransformerByType(this, "Assert");
    }


    @Override public String getDestNameSpace()
    {
        return "http://iso.org/OTX/1.0.0/Assertion";
    }

    @Override protected boolean doTransform(Element elementSrc, Element parentDest, Element destElement)
    {
        String namespaceURI = destElement.getNamespaceURI();
        if (elementSrc.getLocalName().equals("cond")) {
            getDestDoc().renameNode(destElement, namespaceURI, resolveNamespace(namespaceURI) + "condition");
        }
        return false;
    }
}
