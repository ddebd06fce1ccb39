/*
 * Converts the old XMLNodetoString expression into a core ToString expression. Its "root" child is
 * converted by the transformer fitting its own type and attached under the new element as the core
 * "term" child.
 */
package converter.transformers.toStx.fromOldOtx.xml;

import converter.transformers.BaseTransformer;
import converter.transformers.toStx.fromOldOtx.ConversionData;

import org.w3c.dom.Element;

public class XmlNodetoStringTransformer extends BaseTransformer {
    public XmlNodetoStringTransformer(ConversionData data) {
        super(data);
        data.addTransformerByType(this, "XMLNodetoString");
    }

    @Override
    protected void processElementChild(Element oldElement, Element newElement) {
        addAttrsWithoutXsiType(newElement, oldElement);

        setXsiType(newElement, getCoreDestNameSpace(), "ToString");
        Element root_elem = getChildElement(oldElement, "http://www.softing.com/OTX/softingExtensions/dom", "root");
        Element newTermElem = createCoreNode("term", null);
        // The root child may be any node expression, so its transformer is chosen by the root's
        // own type instead of being fixed here.
        getConvData().findFittingTransformer(root_elem).addElementChild(newElement, root_elem, newTermElem);
    }
}
