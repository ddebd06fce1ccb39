/*
 * Lets the base processing build the import element first, then strips every underscore from its
 * package attribute, e.g. "my_pkg" becomes "mypkg". An info message is logged only when an
 * underscore was found.
 */
package converter.transformers.toStx.fromIsoOtx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class InvalidImportTransformer extends BaseTransformer
{
	public InvalidImportTransformer(AbstractConversionData convData)
	{
		super(convData);
		convData.addTransformerByName(this, "http://iso.org/OTX/1.0.0", "import");
	}

	@Override
	protected void processElementChild(Element sourceElem, Element destElem)
	{
		super.processElementChild(sourceElem, destElem);
		// A missing attribute reads as "", which contains no underscore, so the element is left
		// unchanged.
		String pkg = destElem.getAttribute("package");
		if(pkg.contains("_"))
		{
			getConvData().getLogger().writeInfo("Curing iso violation: Removing underscore(s) " +
					"from import packages.");
			destElem.setAttribute("package", pkg.replaceAll("_", ""));
		}
	}
}
