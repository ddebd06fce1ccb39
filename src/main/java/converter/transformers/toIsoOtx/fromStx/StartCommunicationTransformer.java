/*
 * Rewrites an STX StartCommunication that has a resultState into an ISO ExecuteDiagService call
 * whose service is created by name. isFittingTransformer restricts this transformer to that case,
 * so a StartCommunication without resultState is not handled here. processElementChild builds the
 * diagService element and fills it with a comChannel and a fixed name literal. It then attaches
 * the converted resultState to the outer element.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

/***
 * Transforms StartCommunication if a resultState is present. 
 */
public class StartCommunicationTransformer extends BaseTransformer
{
    public StartCommunicationTransformer(AbstractConversionData data)
    {
        super(data);
        data.addTransformerByType(this, "StartCommunication");
    }
    
    @Override
	public boolean isFittingTransformer(Element source)
    {
    	//only use this transformer if resultState exists
        return (this.getChildElement(source, null, "resultState") != null);
    }
        
	@Override
	protected void processElementChild(Element source, Element dest)
	{
		String isoDiagNamespace = "http://iso.org/OTX/1.0.0/DiagCom";
		String isoDiagPrefix = resolveNamespace(isoDiagNamespace);

		/* --- Used terms --- */
		// ExecuteDiagService
		//   diagService : DiagServiceTerm
		//     comChannel : ComChannelTerm 
		//     name : StringTerm
		//   resultState : ResultStateTerm
		
		dest.setAttributeNode(createXsiTypeAttr(isoDiagPrefix + "ExecuteDiagService"));
		// diagService is appended before its children are added; the comChannel and name are then
		// placed inside it, not in dest.
		Element diagService = getDestDoc().createElementNS(isoDiagNamespace, isoDiagPrefix + "diagService");
		diagService.setAttributeNode(createXsiTypeAttr(isoDiagPrefix + "CreateDiagServiceByName"));
		dest.appendChild(diagService);

		//comChannel
		final Element comChannelSource = getChildElement(source, "http://www.softing.com/SOTX/3.0.0/DiagCom", "comChannel");
		Element comChannel = getDestDoc().createElementNS(isoDiagNamespace, isoDiagPrefix + "comChannel");
		getConvData().findFittingTransformer(comChannelSource).addElementChild(diagService, comChannelSource, comChannel);
		
		//Name
		Element name = getDestDoc().createElementNS(isoDiagNamespace, isoDiagPrefix + "name");
		name.setAttributeNode(createXsiTypeAttr(getConvData().getCoreDestPrefix() + "StringLiteral"));
		// The service name is always the literal 'StartCommunication', taken over from the source
		// command.
		name.setAttribute("value", "StartCommunication");
		diagService.appendChild(name);

		//resultState
		final Element resultStateSource = getChildElement(source, "http://www.softing.com/SOTX/3.0.0/DiagCom", "resultState");
		Element resultState = getDestDoc().createElementNS(isoDiagNamespace, isoDiagPrefix + "resultState");
		// resultState belongs to ExecuteDiagService itself, so it goes into dest rather than into
		// diagService.
		getConvData().findFittingTransformer(resultStateSource).addElementChild(dest, resultStateSource, resultState);
	}
}
