/*
 * Moves Unit and UnitLiteral into the ISO Quantities namespace, keeping the type name and
 * appending children under the Quantities prefix. A display child on the init term is reported as
 * an error and turns off post-validation, yet conversion still proceeds.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

/**
 * Transforms unitliteral and Unit to non-stx-namespaces.
 * Init-terms initialized with a display StringTerm cannot be converted.
 */
public class UnitLiteralTransformer extends BaseTransformer
{
    public UnitLiteralTransformer(AbstractConversionData data)
    {
        super(data);
        data.addTransformerByTypes(this, "Unit", "UnitLiteral");
    }
    
	@Override
	protected void processElementChild(Element source, Element dest)
	{
		String typeSource = getXsiType(source);
		// For Unit, the checked term is its 'init' child, which may be absent; a UnitLiteral is
		// checked itself.
		Element initTerm = typeSource.equals("Unit") ? getChildElement(source, null, "init")
														: source;
		if(initTerm != null)
		{
			Element displayChild = getChildElement(initTerm, null, "display");
			if(displayChild != null)
			{
				getConvData().setPostValidate(false);
				getConvData().getLogger().writeError("The otx command '" + typeSource + 
						"' initialized with a StringTerm cannot be converted.");
			}
		}

		String isoQuantitiesNamespace = "http://iso.org/OTX/1.0.0/Quantities";
		setXsiType(dest, isoQuantitiesNamespace, typeSource);
		this.appendChilds(dest, source, isoQuantitiesNamespace, resolveNamespace(isoQuantitiesNamespace), null);
	}
}
