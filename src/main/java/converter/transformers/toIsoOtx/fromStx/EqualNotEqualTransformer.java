/*
 * Rewrites STX IsEqual as Util Compare and IsNotEqual as core LogicNot wrapping a Compare. It does
 * this only for terms that compare byte fields, lists, maps or structures, as checked in
 * isFittingTransformer. In both cases the source children are copied into the Compare element
 * under the Util namespace.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.dataStorage.GenericTermCalculator;
import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import java.util.List;

import org.w3c.dom.Element;

public class EqualNotEqualTransformer extends BaseTransformer {
	// identifiers for term IsEqual and IsNotEqual
	private static final String ISEQUAL_STX = "IsEqual";
	private static final String NOTEQUAL_STX = "IsNotEqual";

	// identifiers of the ISO OTX terms LogicNot and Compare
	private static final String LOGICNOT_ISO = "LogicNot";
	private static final String COMPARE_ISO = "Compare";
	
	public EqualNotEqualTransformer(AbstractConversionData convData) {
		super(convData);
		convData.addTransformerByTypes(this, ISEQUAL_STX, NOTEQUAL_STX);
	}
	
	@Override
	protected void processElementChild(Element sourceElement, Element destElement) {
		addAttrsWithoutXsiType(destElement, sourceElement);
		
		String destNS = "http://iso.org/OTX/1.0.0/Util";
		String prefix = resolveNamespace(destNS);
		
		// For IsEqual the destination element itself becomes the Compare, and the children go
		// straight into it.
		if(getXsiType(sourceElement).equals(ISEQUAL_STX)) { // IsEqual -> Compare
			setXsiType(destElement, destNS, COMPARE_ISO);
			
			appendChilds(destElement, sourceElement, destNS, prefix, null);
		}
		else { // IsNotEqual -> NOT( Compare )
			setXsiType(destElement, getCoreDestNameSpace(), LOGICNOT_ISO);
			// For IsNotEqual the destination becomes the LogicNot, and the Compare is created
			// inside it as its term, so the operands end up one level deeper.
			Element compare = createTermElement(destElement, prefix + COMPARE_ISO);
			
			appendChilds(compare, sourceElement, destNS, prefix, null);
		}

	}

	/**
	 * Claims the term only when at least one of its "term" children has a byte field, list, map or
	 * structure type; comparisons of simple values are left to other transformers.
	 */
	@Override
	public boolean isFittingTransformer(Element sourceElement) {
		List<Element> terms = getChildElementsByName(sourceElement, "term");
		
		return hasIsEqualToCompareTerms(terms);
	}

	private boolean hasIsEqualToCompareTerms(List<Element> terms) {
		// Returns on the first match; an empty list of terms returns false.
		for(int i = 0; i < terms.size(); i++) {
			String xsiType = getXsiType(terms.get(i));
			
			if(GenericTermCalculator.isStxByteFieldTerm(xsiType) ||
			   GenericTermCalculator.isStxListTerm(xsiType) ||
			   GenericTermCalculator.isStxMapTerm(xsiType) ||
			   GenericTermCalculator.isStxStructTerm(xsiType)) {
				return true;
			}
		}
		
		return false;
	}

}
