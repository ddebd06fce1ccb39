/*
 * Turns a NextSQLResult action into a core Assignment. Its term is an SQL NextResult on the
 * converted resultSet, and the source end variable, when present, becomes the Boolean result.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class NextSQLResultTransformer extends BaseTransformer {
    public NextSQLResultTransformer(AbstractConversionData convData) {
        super(convData);
        convData.addTransformerByType(this, "NextSQLResult");
    }

    @Override
    protected final void processElementChild(Element srcElem, Element destElem) {

        // Attributes are copied without xsi:type, which is then set to Assignment.
        addAttrsWithoutXsiType(destElem, srcElem);

        setXsiType(destElem, "http://iso.org/OTX/1.0.0", "Assignment");

        Element resultSet = getChildElement(srcElem, null, "resultSet");
        Element end = getChildElement(srcElem, null, "end");

        String ns = "http://iso.org/OTX/1.0.0";

        Element result = getDestDoc().createElementNS(ns, resolveNamespace(ns) + "result");
        destElem.appendChild(result);
        // Without an end child, the result element is still appended but stays bare, with no
        // attributes or type.
        if(end != null)
        {
            addAttributes(result, end);
            setXsiType(result, ns, "BooleanVariable");
        }

        Element term = getDestDoc().createElementNS(ns, resolveNamespace(ns) + "term");
        setXsiType(term, "http://iso.org/OTX/1.0.0/SQL", "NextResult");
        destElem.appendChild(term);

        // The resultSet child is created in the SQL namespace to match its NextResult parent,
        // unlike the core result and term elements.
        Element nextResultSet = getDestDoc().createElementNS( "http://iso.org/OTX/1.0.0/SQL", resolveNamespace("http://iso.org/OTX/1.0.0/SQL") + "resultSet");
        term.appendChild(nextResultSet);

        // resultSet is converted by its own transformer and written into the NextResult term's
        // resultSet child, so the source must contain a resultSet element.
        getConvData().findFittingTransformer(resultSet).addElementChild(term, resultSet, nextResultSet);
    }
}
