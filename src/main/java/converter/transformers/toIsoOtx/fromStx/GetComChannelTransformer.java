/*
 * Converts SOTX GetComChannel terms into the ISO DiagCom namespace and drops the
 * startCommunication parameter with a warning. One case is rewritten instead: a
 * NO_STARTCOMMUNICATION literal with no performVariantSelection becomes a DiagComPlus
 * CreateComChannel, built from ecuVariantName and identifier. doTransform returns true only for a
 * startCommunication child, after logging the warning.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.toStx.AbstractXsiTypeTransformer;

import org.w3c.dom.Element;

public class GetComChannelTransformer extends AbstractXsiTypeTransformer {
    public GetComChannelTransformer(AbstractConversionData convData) {
        super(convData);
        convData.addTransformerByTypes(this, "GetComChannel", "GetComChannelByNameAndInterfaceResource");
    }

    @Override
    public String getDestNameSpace() {
        // Namespace used for the elements written by the base conversion path.
        return "http://iso.org/OTX/1.0.0/DiagCom";
    }

    @Override
    protected boolean doTransform(Element srcElem, Element destElem, Element destChild) {
        // Only a child with the local name startCommunication is intercepted, whatever its
        // namespace. Every other child returns false and is left to the base class.
        if(srcElem.getLocalName().equals("startCommunication"))
        {
            getConvData().getLogger().writeWarning("The parameter 'startCommuncation' in '" + getXsiType(destElem) + "' is not convertable and will be removed.");
            return true;
        }
        return false;
    }

    @Override
    protected void processElementChild(Element srcElem, Element destElem) {
        Element startCommunication = getChildElement(srcElem, "http://www.softing.com/SOTX/3.0.0/DiagCom", "startCommunication");
        if(startCommunication != null) {
            //There is a special case for GetComChannelTerms, whenever 'startCommunication' corresponds to 'NO_STARTCOMMUNICATION'.
            //Originating from stx files, just equivalent to terms of otx namespace 'CreateComChannel' but not 'GetComChannel'.
            final Element performVariantSelection = getChildElement(srcElem, "http://www.softing.com/SOTX/3.0.0/DiagCom", "performVariantSelection");
            // All three conditions must hold: the type StartComBehaviorLiteral, the value
            // NO_STARTCOMMUNICATION, and no performVariantSelection child. Any other combination
            // keeps the normal GetComChannel conversion.
            if (getXsiType(startCommunication).equals("StartComBehaviorLiteral") && startCommunication.getAttribute("value").equals("NO_STARTCOMMUNICATION") && performVariantSelection == null)
                transformToCreateComChannel(srcElem, destElem);
            else
                super.processElementChild(srcElem, destElem);
        }
        else
            super.processElementChild(srcElem, destElem);
    }

    private void transformToCreateComChannel(Element srcElem, Element destElem) {
        String ns = "http://iso.org/OTX/1.0.0/DiagComPlus";
        String prefix = resolveNamespace(ns);

        // The base class is not called on this path. Only ecuVariantName and identifier are
        // carried over, and other source children are not converted here.
        destElem.setAttributeNode(createXsiTypeAttr(prefix + "CreateComChannel"));

        Element ecuVariantName = getChildElement(srcElem, "http://www.softing.com/SOTX/3.0.0/DiagCom", "ecuVariantName");
        // ecuVariantName is optional. When it is absent, the CreateComChannel gets no
        // ecuVariantName child.
        if(ecuVariantName != null) {
            Element ecuVariantNameElement = getDestDoc().createElementNS(ns, prefix + "ecuVariantName");
            getConvData().findFittingTransformer(ecuVariantName).addElementChild(destElem, ecuVariantName, ecuVariantNameElement);
        }

        // identifier is required. If it is missing, an error is logged and nothing is written for it.
        Element identifier = getChildElement(srcElem, "http://www.softing.com/SOTX/3.0.0/DiagCom", "identifier");

        Element identifierElement = getDestDoc().createElementNS(ns, prefix + "identifier");
        getConvData().findFittingTransformer(identifier).addElementChild(destElem, identifier, identifierElement);
    }
}
