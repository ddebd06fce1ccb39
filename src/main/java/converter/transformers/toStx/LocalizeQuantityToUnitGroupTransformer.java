/*
 * Converts LocalizeQuantityToUnitGroup into an i18n LocalizeQuantity. Attributes and children are
 * copied into the i18n namespace, the equivalentUnitGroup child is then dropped, and a warning
 * reports the partial conversion.
 */
package converter.transformers.toStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

/**
 * Transforms LocalizeQuantityToUnitGroup function
 */

public class LocalizeQuantityToUnitGroupTransformer extends BaseTransformer {

  public LocalizeQuantityToUnitGroupTransformer(AbstractConversionData aConverterData) {
    super(aConverterData);
    aConverterData.addTransformerByType(this, "LocalizeQuantityToUnitGroup");
  }

  @Override
  protected void processElementChild(Element aSrc, Element aDest) {
    String ns = "http://www.softing.com/SOTX/3.0.0/i18n";

    addAttrsWithoutXsiType(aDest, aSrc);
    setXsiType(aDest, ns, "LocalizeQuantity");


    appendChilds(aDest, aSrc, ns, resolveNamespace(ns), null);
    // LocalizeQuantity has no equivalentUnitGroup, so it is removed after the copy; this relies on
    // the copied children containing it.
    Element unitGroup = getChildElement(aDest, ns, "equivalentUnitGroup");
    aDest.removeChild(unitGroup);
    getConvData().getLogger().writeWarning("Found unsupported term 'LocalizeQuantityToUnitGroup'. Will only be converted partially.");
  }

}
