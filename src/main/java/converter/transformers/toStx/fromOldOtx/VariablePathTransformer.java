/*
 * Converts core path elements, but only those whose parent's xsi type is one of three variable
 * types. The converted element is renamed into the core destination namespace, keeping its local
 * name, and then the source children are copied into it.
 */
package converter.transformers.toStx.fromOldOtx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

public class VariablePathTransformer extends BaseTransformer {

    /**
     * Static and shared by all instances; it holds the parent xsi types accepted by
     * isFittingTransformer.
     */
    private static Set<String> g_variablesToTransform = new HashSet<>();

    static {
        g_variablesToTransform.add("InterfaceResourceVariable");
        g_variablesToTransform.add("BusVariable");
        g_variablesToTransform.add("DTCTextTypeVariable");
    }

    public VariablePathTransformer(AbstractConversionData convData) {
        super(convData);
        convData.addTransformerByName(this, "http://iso.org/OTX/1.0.0", "path");
    }

    @Override
    public boolean isFittingTransformer(Element element) {
        // Being registered under the name path is not enough; the parent's xsi type decides. A
        // path under a BusVariable fits, while a path under any unlisted type makes this return
        // false.
        String xsiType = getXsiType((Element) element.getParentNode());
        return g_variablesToTransform.contains(xsiType);
    }

    @Override
    protected void processElementChild(Element sourceElement, Element destElement) {
        // The element is renamed before its children are appended, so they are added to the
        // element already in the core namespace.
        getDestDoc().renameNode(destElement, getCoreDestNameSpace(), getConvData().getCoreDestPrefix()
                + destElement.getLocalName());
        appendChilds(destElement, sourceElement, null, null, null);
    }
}
