/*
 * Turns the ISO NextResult term into an STX NextSQLResult action. The action's end flag is stored
 * in a new temporary Boolean variable. createActionFromTerm returns the action and that variable's
 * name together as a CreatedAction.
 */
package converter.transformers.toStx.fromIsoOtx;

import converter.transformers.AbstractConversionData;
import converter.transformers.AbstractTermToActionTransformer;

import org.w3c.dom.Element;

public class NextResultTransformer extends AbstractTermToActionTransformer {

	public NextResultTransformer(final AbstractConversionData convData) {
		super(convData, "http://www.softing.com/SOTX/3.0.0", "Boolean");
		convData.addTransformerByType(this, "NextResult");
	}

	@Override
	protected CreatedAction createActionFromTerm(final Element otxElement, final String xsiType_ns,
			final String xsiType_name) {
		Element parentAction = createAction(null);
		String nsPrefix = resolveNamespace("http://www.softing.com/SOTX/3.0.0/SQL");
		Element realisation = createRealisation(parentAction, nsPrefix + "NextSQLResult");
		String endVarName = createNewVariable("tmpnextresult_end", createBooleanVariableType());
		Element resultSet = getDestDoc().createElementNS("http://www.softing.com/SOTX/3.0.0/SQL",
				nsPrefix + "resultSet");
		realisation.appendChild(resultSet);
		Element oldResultSet = getChildElement(otxElement, "http://iso.org/OTX/1.0.0/SQL", "resultSet");
		// The resultSet element is already attached at this point, so if the ISO child is missing
		// it stays empty.
		if (oldResultSet != null)
			getConvData().findFittingTransformer(oldResultSet).addElementChild(realisation, oldResultSet, resultSet);
		Element end = getDestDoc().createElementNS("http://www.softing.com/SOTX/3.0.0/SQL", nsPrefix + "end");
		realisation.appendChild(end);
		// The end element's type is the given type name plus "Variable". With the "Boolean" passed
		// in the constructor, that gives BooleanVariable, and its name points at the temporary
		// variable.
		setXsiType(end, xsiType_ns, xsiType_name + "Variable");
		end.setAttribute("name", endVarName);
		return new CreatedAction(parentAction, endVarName);
	}

}
