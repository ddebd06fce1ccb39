/*
 * Renames the old XMLNode declaration, value and variable types to their Xml-namespace spellings.
 * It copies attributes, rewrites the xsi:type and hands the children on to be appended to the new
 * element.
 */
package converter.transformers.toStx.fromOldOtx.xml;

import converter.transformers.BaseTransformer;
import converter.transformers.toStx.fromOldOtx.ConversionData;

import org.w3c.dom.Element;

public class XMLNodeTransformer extends BaseTransformer {
    public XMLNodeTransformer(ConversionData data) {
        super(data);
        data.addTransformerByTypes(this, "XMLNode", "XMLNodeValue", "XMLNodeVariable");
    }

    /**
     * Maps the types XMLNode, XMLNodeValue and XMLNodeVariable to the matching XmlNode types in the Xml namespace.
     */
    @Override
    protected void processElementChild(Element oldElement, Element newElement) {
        addAttrsWithoutXsiType(newElement, oldElement);
        // For example XMLNodeVariable becomes XmlNodeVariable; only the casing of the node part
        // changes, and the result is placed in the Xml namespace.
        setXsiType(newElement, "http://www.softing.com/SOTX/3.0.0/Xml", getXsiType(oldElement).replace("XMLNode", "XmlNode"));
        appendChilds(newElement, oldElement, null, null, null);
    }
}
