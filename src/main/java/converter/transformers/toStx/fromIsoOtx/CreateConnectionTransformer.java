/*
 * Turns CreateConnection into the destination SQL CreateSQLConnection. Attributes other than the
 * type are copied, the type is replaced, and children are appended under the SQL namespace and its
 * prefix. doTransform intercepts the connectionString child: it adds a placeholder databaseType
 * ahead of it, then converts the child as databaseSource.
 */
package converter.transformers.toStx.fromIsoOtx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class CreateConnectionTransformer extends BaseTransformer
{
	public CreateConnectionTransformer(AbstractConversionData convData)
	{
		super(convData);
		convData.addTransformerByType(this, "CreateConnection");
	}

	@Override
	protected final void processElementChild(Element sourceElem, Element destElem)
	{
		addAttrsWithoutXsiType(destElem, sourceElem);
		setXsiType(destElem, "http://www.softing.com/SOTX/3.0.0/SQL", "CreateSQLConnection");
		appendChilds(destElem, sourceElem, "http://www.softing.com/SOTX/3.0.0/SQL",
				resolveNamespace("http://www.softing.com/SOTX/3.0.0/SQL"), null);
	}

	@Override
	protected boolean doTransform(Element sourceElem, Element destElem, Element destChild)
	{
		// as we need a databaseType-tag, we need to do some special processing:
		if(sourceElem.getNodeName().endsWith(":connectionString"))
		{
			Element databaseTypeElement = getDestDoc().createElementNS(
					"http://www.softing.com/SOTX/3.0.0/SQL",
					resolveNamespace("http://www.softing.com/SOTX/3.0.0/SQL") + "databaseType");
			destElem.appendChild(databaseTypeElement);
			setXsiType(databaseTypeElement,
					"http://www.softing.com/SOTX/3.0.0", "StringLiteral");
			// The placeholder text has to be replaced by hand, as the warning below reports.
			databaseTypeElement.setAttribute("value", "Set database type here (e.g. SQLite)");
			getConvData().getLogger().writeWarning("Parameter 'databaseType' of term 'CreateSQLConnection' " +
					"must be filled manually.");
			getConvData().findFittingTransformer(sourceElem).addElementChild(destElem, sourceElem,
					getDestDoc().createElementNS(
							"http://www.softing.com/SOTX/3.0.0/SQL",
							resolveNamespace("http://www.softing.com/SOTX/3.0.0/SQL") + "databaseSource"));
			return true;
		}
		return false;
	}
}
