/*
 * Converts the STX CreateSQLConnection term into the ISO SQL CreateConnection term. It keeps the
 * database source as the connection string and drops the databaseType and additionalParameters
 * children with a warning each.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class CreateSQLConnectionTransformer extends BaseTransformer {

	public CreateSQLConnectionTransformer(AbstractConversionData convData) {
		super(convData);
		convData.addTransformerByType(this, "CreateSQLConnection");

	}

	/**
	 * The attributes are copied without xsi:type and the type is set again in the SQL namespace,
	 * so the old type does not survive.
	 */
	protected final void processElementChild(Element sourceElement, Element destElement) {

		// Copy the attributes.
		addAttrsWithoutXsiType(destElement, sourceElement);
		
		// Set xsi:type
		setXsiType(destElement, "http://iso.org/OTX/1.0.0/SQL", "CreateConnection");
			
		// Append child elements
		appendChilds(destElement, sourceElement, "http://iso.org/OTX/1.0.0/SQL", 
				resolveNamespace("http://iso.org/OTX/1.0.0/SQL"), null);
		
	}

	/**
	 * Handles single children by node name: it returns true for the three named children and false
	 * for any other.
	 */
	protected boolean doTransform(Element srcEl, Element destEl, Element destChild) {
		
		String name = srcEl.getNodeName();

		// The match needs a prefixed name; a child written as plain "databaseType" has no colon
		// and falls through to false.
		if(name.endsWith(":databaseType")) {
			getConvData().getLogger().writeWarning("Parameter 'databaseType' of term 'CreateSQLConnection' cannot be converted and will be omitted.");
			return true;
		}
		else if(name.endsWith(":databaseSource")) {
			// Whichever transformer fits the source child writes its content into a new
			// SQL-namespace element named connectionString.
			getConvData().findFittingTransformer(srcEl)
					.addElementChild(destEl, srcEl, getDestDoc().createElementNS("http://iso.org/OTX/1.0.0/SQL", 
					resolveNamespace("http://iso.org/OTX/1.0.0/SQL") + "connectionString"));
			return true;
		}
		else if(name.endsWith(":additionalParameters")) {
			getConvData().getLogger().writeWarning("Parameter 'additionalParameters' of term 'CreateSQLConnection' cannot be converted and will be omitted.");
			return true;
		}
		else
			return false; 
	}

}
