/*
 * Converts LoadPersistent to Load and StorePersistent to Save in the Persistence namespace.
 * processElementChild copies the attributes except the xsi type, sets the new type and copies the
 * children under the Persistence prefix. doTransform warns about the key and encryption
 * parameters, which have no counterpart.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class PersistenceTransformer extends BaseTransformer {

  private static final String LOAD_STX = "LoadPersistent";
  private static final String LOAD_ISO = "Load";
  private static final String SAVE_STX = "StorePersistent";
  private static final String SAVE_ISO = "Save";

  public PersistenceTransformer(final AbstractConversionData convData) {
    super(convData);

    convData.addTransformerByTypes(this, LOAD_STX, SAVE_STX);
  }

  @Override
  protected void processElementChild(Element currElement, Element destElement)
  {
    String currNameSpace = "http://iso.org/OTX/1.0.0/Persistence";

    this.addAttrsWithoutXsiType(destElement, currElement);

    // Only the two source types are registered, so any type other than LoadPersistent must be
    // StorePersistent and becomes Save.
    String newXsiType =
        this.getXsiType(currElement).equals(LOAD_STX) ? LOAD_ISO : SAVE_ISO;
    this.setXsiType(destElement, currNameSpace, newXsiType);

    this.appendChilds(destElement, currElement, currNameSpace, this
        .resolveNamespace(currNameSpace), null);

    // Appending a node that is already a child moves it to the end under DOM rules. So for Load
    // with an isLoaded child, value ends up after isLoaded.
    if ((newXsiType.equals(LOAD_ISO))
        && (this.getChildElement(destElement, currNameSpace, "isLoaded") != null)) {
      Element value =
          this.getChildElement(destElement, currNameSpace, "value");
      destElement.appendChild(value);
    }
  }

  @Override
  protected boolean doTransform(Element currElement, Element destElement,
      Element destChild) {
    // Returns true for the names key and encryption and false for every other child. The warning
    // maps the destination type back to the source name; for example, a Load element is reported
    // as LoadPersistent.
    String toRemove = currElement.getLocalName();
    boolean found = (toRemove.equals("key"));

    String destType;

    if (found) {
      destType = this.getXsiType(destElement);
      destType =
          destType.equals(LOAD_ISO) ? LOAD_STX : SAVE_STX;
      this.getConvData().getLogger().writeWarning(
          "The parameter 'key' in the action '" + destType
              + "' is not convertable. Please verify that"
              + " the resulting script is working correctly");
      return true;
    } else if (toRemove.equals("encryption")) {
      destType = this.getXsiType(destElement);
      destType =
          destType.equals(LOAD_ISO) ? LOAD_STX : SAVE_STX;
      this.getConvData().getLogger().writeWarning(
          "The parameter 'encryption' in the action '" + destType
              + "' is not convertable. Please verify that the resulting"
              + " script is working correctly");
      return true;
    } else {
      return false;
    }
  }

}
