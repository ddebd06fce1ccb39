package converter.transformers.toStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

/**
 * Converter for all OTX2 terms which need to be processed in different namspaces which are not part of the OTX2
 * namespace
 */
public abstract class AbstractXsiTypeTransformer extends BaseTransformer {

  /**
   * Namespace that both the new xsi:type and every converted child are moved into.
   */
  public abstract String getDestNameSpace();

  /**
   * Hook for subclasses whose destination type name differs; by default the source xsi:type value
   * is kept unchanged.
   */
  public String getDestXsiType(String aXsiType) {
    return aXsiType;
  }

  /** Constructor */
  public AbstractXsiTypeTransformer(AbstractConversionData aConverterData) {
    super(aConverterData);
  }

  @Override
  protected void processElementChild(Element aSrc, Element aDest) {
    String destNs = getDestNameSpace();

    addAttrsWithoutXsiType(aDest, aSrc);

    setXsiType(aDest, destNs, getDestXsiType(getXsiType(aSrc)));

    appendChilds(aDest, aSrc, destNs, resolveNamespace(destNs), null);
  }
}
