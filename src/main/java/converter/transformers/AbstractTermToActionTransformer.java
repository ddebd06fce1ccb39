package converter.transformers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns a term into an action that stores its result in a temporary variable, then rewrites the
 * term to read that variable.
 */
public abstract class AbstractTermToActionTransformer extends BaseTransformer implements ILoopFlowHandler {

	protected String m_termTypeNs;
	protected String m_termType;
	private Map<Element, List<Element[]>> m_actionAndLoopcondition = new HashMap<Element, List<Element[]>>();
	
	public AbstractTermToActionTransformer(AbstractConversionData conversionData, String termTypeNs, String termType) {
		super(conversionData);
		m_termTypeNs = termTypeNs;
		m_termType   = termType;
	}

	protected abstract CreatedAction createActionFromTerm(Element srcTerm, String termTypeNs, String termType);

	public class CreatedAction {
		public Element m_action;
		public String m_tmpVarName;
		
		public CreatedAction(Element action, String tmpVarName) {
			m_action     = action;
			m_tmpVarName = tmpVarName;
		}
	}
	
	@Override
	protected final void processElementChild(Element srcElement, Element elemToInsert) {
		Element srcOtxNode = getOtxNode(srcElement);
		boolean isInWhileLoop = isWhileLoop(getLoopConfigurationRealisation(srcOtxNode));
		String disabled = srcOtxNode.getAttribute("disabled");
		CreatedAction action = createActionFromTerm(srcElement, m_termTypeNs, m_termType);
		// An absent attribute reads as an empty string, so only a non-empty value is copied to the
		// action.
		if (disabled != null && disabled.isEmpty() == false) {
			action.m_action.setAttribute("disabled", disabled);
		}
		// Inside a while loop the action has to run on every pass, so it is held, with any other
		// action of the same loop, until handleLoopFlow places it in the loop body. Elsewhere it
		// runs once, before the node.
		if (isInWhileLoop) {
			Element destOtxNodeElement = getOtxNode(elemToInsert);
			Element[] actionAndTerm = new Element[2];
			actionAndTerm[0] = action.m_action;
			actionAndTerm[1] = elemToInsert;
			m_actionAndLoopcondition.computeIfAbsent(destOtxNodeElement, k -> new ArrayList<Element[]>()).add(actionAndTerm);
			getConvData().setLoopFlowHandler(srcOtxNode, this);
		}
		else {
			insertActionBefore(elemToInsert, action.m_action);
		}
		addAttrsWithoutXsiType(elemToInsert, srcElement);
		setXsiType(elemToInsert, m_termTypeNs, m_termType + "Value");
		elemToInsert.setAttribute("valueOf", action.m_tmpVarName);
	}

	@Override
	public void handleLoopFlow(Element destFlowElement) {
		// Get destination OTX-node.
		Element destOtxNodeElement = (Element) destFlowElement.getParentNode().getParentNode();

		// Get actions for loop.
		List<Element[]> actionsAndTerms = m_actionAndLoopcondition.get(destOtxNodeElement);
		if (actionsAndTerms == null) {
			assert(false);
			return;
		}
		// Removing the entry means each loop is rewritten only once.
		m_actionAndLoopcondition.remove(destOtxNodeElement);

		// Get the destination term.
		Element dstTerm = getLoopConfigurationRealisation(destOtxNodeElement);
		
		// Get condition expression of loop.
		Element loopCondExpr = getChildElement(dstTerm, null, "test");
		// The result is while(true) { action; if (!cond) break; body }, so the condition is tested
		// only after the action has updated its variable.
		String dstTermNs = dstTerm.getNamespaceURI();

		// Replace condition expr with Boolean(true).
		Element newTestExpr = getDestDoc().createElementNS(dstTermNs, resolveNamespace(dstTermNs) + "test");
		newTestExpr.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", resolveNamespace(dstTermNs)
				+ "BooleanLiteral");
		newTestExpr.setAttribute("value", "true");
		dstTerm.removeChild(loopCondExpr);
		dstTerm.appendChild(newTestExpr);
		
		// Create branch structure to break the loop if the condition is false.
		CreateBranchResult result = createBranch(null, null, false);
		insertAsFirstElement(destFlowElement, result.m_branch);
		insertAsFirstElement(result.m_ifFlow, createBreak());
		setXsiType(result.m_ifCondReal, "http://www.softing.com/SOTX/3.0.0", "LogicNot");

		// Insert original loop condition expr in the created LogicNot Exression.
		Element sotxTermElement = createTermElement(result.m_ifCondReal, resolveNamespace("http://www.softing.com/SOTX/3.0.0") + "term");
		addAttributes(sotxTermElement, loopCondExpr);
		Node child = loopCondExpr.getFirstChild();
		while (child != null) {
			// Read the sibling first, because appendChild moves the child out of this list.
			Node nextChild = child.getNextSibling();
			sotxTermElement.appendChild(child);
			child = nextChild;
		}

		// Insert actions for loop in loop, the last first, so they run in the order of their terms.
		for (int i = actionsAndTerms.size() - 1; i >= 0; i--) {
			insertAsFirstElement(destFlowElement, actionsAndTerms.get(i)[0]);
		}
	}
}
