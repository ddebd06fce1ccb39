package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class DTypePathTransformer extends BaseTransformer {

	public DTypePathTransformer(AbstractConversionData convData) {
		super(convData);
		convData.addTransformerByName(this, "http://www.softing.com/SOTX/3.0.0", "path");
	}

	/**
	 * Only path elements whose parent has the xsi:type EnumerationVariable or StructureVariable
	 * are claimed here.
	 */
	public boolean isFittingTransformer(Element srcEl) {
		String parentXsiType = getXsiType((Element)srcEl.getParentNode());
		return parentXsiType.equals("EnumerationVariable") || parentXsiType.equals("StructureVariable");
	}

	/**
	 * The element is moved into the core namespace with the core prefix, and its children are
	 * copied with the usual namespace mapping.
	 */
	protected void processElementChild(Element srcEl, Element destEl) {
		// Change the NameSpace and Prefix to Core
		getDestDoc().renameNode(destEl, getCoreDestNameSpace(), getConvData().getCoreDestPrefix() + destEl.getLocalName());
		appendChilds(destEl, srcEl, null, null, null);
	}
	
}
