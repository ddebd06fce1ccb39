package converter.transformers.toStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;
import converter.transformers.ILoopFlowHandler;

import java.util.HashMap;
import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loop transformer. A ForEachLoop whose collection is not a Map term and whose locator is an IntegerVariable is
 * converted to a SOTX WhileLoop with isPostTested = false and a test of true, in for loop form:<br>
 * + assignment before the loop (variable init with -1)<br>
 * + flow<br>
 * + increment assignment<br>
 * + branch/realisation/if<br>
 * + condition<br>
 * + flow/decrement assignment/break<br>
 * All other loops are handed to the fitting transformer.
 */
public class LoopTransformer extends BaseTransformer {

  /**
   * Result of scanning a loop configuration. m_intVarName and m_nsEnvironment stay null unless
   * m_isListForEach is true. m_collectionElement is set for any ForEachLoop.
   */
  private class ConfResult {
    public boolean m_isListForEach;
    public String m_intVarName;
    public Element m_collectionElement;
    public HashMap<String, LinkedList<String>> m_nsEnvironment; // prefix / namespace stack

    public ConfResult(boolean isListForEach, String intVarName, Element collectionElement,
        HashMap<String, LinkedList<String>> nsEnvironment) {
      m_isListForEach = isListForEach;
      m_intVarName = intVarName;
      m_collectionElement = collectionElement;
      m_nsEnvironment = nsEnvironment;
    }
  }


  public LoopTransformer(AbstractConversionData aConverterData) {
    super(aConverterData);
    // Registered by element name, so every OTX core loop passes through here, not only
    // ForEachLoops.
    aConverterData.addTransformerByName(this, "http://iso.org/OTX/1.0.0", "loop");
  }

  @Override
  protected void processElementChild(Element aSrc, Element aDest) {
    // Only the realisation child gets loop-specific handling. Every other element child goes to
    // its fitting transformer.
    addAttributes(aDest, aSrc);

    NodeList lSrcChilds = aSrc.getChildNodes();
    for (int i = 0; i < lSrcChilds.getLength(); i++) {
      Node lSrcChild = lSrcChilds.item(i);

      if (isTextOrCData(lSrcChild)) {
        addTxtChild(aDest, lSrcChild);
      } else if (lSrcChild.getNodeType() == Node.ELEMENT_NODE) {
        Element destChild = getDestDoc().createElementNS("http://www.softing.com/SOTX/3.0.0",
            getConvData().getCoreDestPrefix() + lSrcChild.getLocalName());

        if (lSrcChild.getLocalName().equals("realisation")) {
          // Temporary prefixes for the old namespaces are pushed for the realisation and popped
          // right after, so they are valid only while it is converted.
          getConvData().addTempPrefixesForOldNS(lSrcChild);
          processRealisationChild(aDest, (Element) lSrcChild, destChild);
          getConvData().removeTempPrefixesForOldNS(lSrcChild);
        } else {
          getConvData().findFittingTransformer((Element) lSrcChild)
              .addElementChild(aDest, (Element) lSrcChild, destChild);
        }

      } else {
        getConvData().getLogger().writeWarning("Unexpected XML-Child type while converting: " + lSrcChild.getNodeType());
      }
    }
  }

  /**
   * aDestLoop is the converted loop element and must already have a parent. The index
   * initialisation is inserted into that parent just before the loop.
   */
  private void processRealisationChild(Element aDestLoop, Element aSrcRealisation,
      Element aDestRealisation) {
    // Transform realisation element
    Element lParent = (Element) aDestLoop.getParentNode();

    aDestLoop.appendChild(aDestRealisation);

    // Create Destination Configuration in all cases
    Element srcConfiguration = getChildElement(aSrcRealisation, "http://iso.org/OTX/1.0.0", "configuration");
    Element destConfiguration = getDestDoc().createElementNS("http://www.softing.com/SOTX/3.0.0",
        getConvData().getCoreDestPrefix() + "configuration");
    // Create Destination Flow in all cases
    Element srcFlow = getChildElement(aSrcRealisation, "http://iso.org/OTX/1.0.0", "flow");
    Element destFlow = getDestDoc().createElementNS("http://www.softing.com/SOTX/3.0.0",
        getConvData().getCoreDestPrefix() + "flow");

    getConvData().addTempPrefixesForOldNS(srcConfiguration);
    // The configuration is converted first because its result decides how the flow is built.
    ConfResult confResult = processConfiguration(aDestRealisation, srcConfiguration, destConfiguration);
    getConvData().removeTempPrefixesForOldNS(srcConfiguration);

    if (confResult.m_isListForEach) {
      // init variable before the loop
      lParent.insertBefore(createVariableInit(confResult.m_intVarName), aDestLoop);
      // get for loop conform flow
      getConvData().addTempPrefixesForOldNS(srcFlow);
      // The new flow starts with the increment and the exit branch, followed by the original body.
      processNewFlow(aDestRealisation, srcFlow, destFlow, confResult);
      getConvData().removeTempPrefixesForOldNS(srcFlow);
    } else {
      // simple case -for the rest -
      getConvData().findFittingTransformer(srcFlow).addElementChild(aDestRealisation, srcFlow, destFlow);
    }
    // check the need for a loop flow
    Element realisationParentNode = (Element) aSrcRealisation.getParentNode();
    // The handler is reset before it is called, so it is applied only once for this loop, and it
    // receives the destination flow.
    ILoopFlowHandler loopAsFlowHandler = getConvData().getLoopFlowHandler(realisationParentNode);
    if (loopAsFlowHandler != null) {
      getConvData().resetLoopFlowHandler(realisationParentNode);
      loopAsFlowHandler.handleLoopFlow(destFlow);
    }
  }

  /**
   * @param aDestRealisation
   * @param aSrcFlow
   * @param aDestFlow
   * @param confResult
   */
  private void processNewFlow(Element aDestRealisation, Element aSrcFlow, Element aDestFlow, ConfResult confResult) {
    // Body order is increment, exit branch, then the converted source children. With the index
    // starting at -1, a list of length 3 runs passes with 0, 1 and 2. At 3 the branch decrements
    // back to 2 and breaks. An empty list goes from -1 to 0, fails 0 >= 0 at once, and the body
    // never runs.
    Element actionElement;
    // add increment action
    actionElement = createIncrDecrAction(confResult.m_intVarName, true);
    aDestFlow.appendChild(actionElement);
    // create branch with exit condition
    actionElement = createExitCondition(aDestFlow, confResult);
    aDestFlow.appendChild(actionElement);
    // copy other elements from src to dest
    NodeList lSrcChilds = aSrcFlow.getChildNodes();
    for (int i = 0; i < lSrcChilds.getLength(); i++) {
      Node lSrcChild = lSrcChilds.item(i);

      if (isTextOrCData(lSrcChild)) {
        addTxtChild(aDestRealisation, lSrcChild);
      } else if (lSrcChild.getNodeType() == Node.ELEMENT_NODE) {
        Element destChild = getDestDoc().createElementNS("http://www.softing.com/SOTX/3.0.0",
            getConvData().getCoreDestPrefix() + lSrcChild.getLocalName());

        getConvData().findFittingTransformer((Element) lSrcChild)
            .addElementChild(aDestFlow, (Element) lSrcChild, destChild);

      } else {
        getConvData().getLogger().writeWarning("Unexpected XML-Child type while converting: " + lSrcChild.getNodeType());
      }
    }
    // Appended last, so the flow follows the configuration already placed in the realisation.
    aDestRealisation.appendChild(aDestFlow);
  }

  /**
   * @param aDestFlow
   * @param confResult
   */
  private Element createExitCondition(Element aDestFlow, ConfResult confResult) {
    String sotxNs = "http://www.softing.com/SOTX/3.0.0";
    String corePrefix = getConvData().getCoreDestPrefix();
    Element action = createCoreNodeWithID(aDestFlow, "branch", "Branch");

    Element realisation = getDestDoc().createElementNS(sotxNs, corePrefix + "realisation");
    Element ifElement = getDestDoc().createElementNS(sotxNs, corePrefix + "if");

    createIfCondition(ifElement, confResult);

    Element flow = getDestDoc().createElementNS(sotxNs, corePrefix + "flow");

    // undo the increment before leaving the loop
    flow.appendChild(createIncrDecrAction(confResult.m_intVarName, false));

    // create break action
    createCoreNodeWithID(flow, "break", "Break");

    ifElement.appendChild(flow);

    realisation.appendChild(ifElement);
    action.appendChild(realisation);
    return action;
  }

  /**
   * @param ifElement
   * @param confResult
   */
  private void createIfCondition(Element ifElement, ConfResult confResult) {
    String sotxNs = "http://www.softing.com/SOTX/3.0.0";
    String corePrefix = getConvData().getCoreDestPrefix();
    // The exit test is index >= ListGetLength(collection), which holds once the index has passed
    // the last element.
    Element term = createRealisation(createIfCondition(ifElement), corePrefix + "IsGreaterOrEqual");

    Element leftElement = getDestDoc().createElementNS(sotxNs, corePrefix + "left");
    leftElement.setAttributeNode(createXsiTypeAttr(corePrefix + "IntegerValue"));
    leftElement.setAttributeNode(createAttr("valueOf", confResult.m_intVarName));

    Element rightElement = getDestDoc().createElementNS(sotxNs, corePrefix + "right");
    rightElement.setAttributeNode(createXsiTypeAttr(corePrefix + "ListGetLength"));
    Element destList = getDestDoc().createElementNS(sotxNs, corePrefix + "list");
    // Transform collection based on it's own prefixes
    HashMap<String, LinkedList<String>> prefixesCloneTmp = getConvData().getTempPrefixesClone();
    // set needed NS environment based on his own node
    getConvData().setTempPrefixes(confResult.m_nsEnvironment);
    // The collection was captured inside the source configuration, so it is converted under the
    // prefix environment saved there, not the one active in the flow. The current prefixes are put
    // back afterwards.
    getConvData().findFittingTransformer(confResult.m_collectionElement)
        .addElementChild(rightElement, confResult.m_collectionElement, destList);
    // restore the environment
    getConvData().setTempPrefixes(prefixesCloneTmp);

    term.appendChild(leftElement);
    term.appendChild(rightElement);
  }

  /**
   * Create increment or decrement action.
   * @param intVarName
   * @param isIncrement
   * @return
   */
  private Element createIncrDecrAction(String intVarName, boolean isIncrement) {
    String sotxNs = "http://www.softing.com/SOTX/3.0.0";
    String corePrefix = getConvData().getCoreDestPrefix();

    Element action = createActionAssignment();

    createAssignmentResult(action, corePrefix + "IntegerVariable", intVarName);
    // Add takes two numeral operands, while Subtract takes a numeral and a subtrahend. The second
    // operand's element name therefore depends on the direction.
    Element term = createTermElement(action, corePrefix + (isIncrement ? "Add" : "Subtract"));
    Element numeral = getDestDoc().createElementNS(sotxNs, corePrefix + "numeral");
    numeral.setAttributeNode(createXsiTypeAttr(corePrefix + "IntegerValue"));
    numeral.setAttributeNode(createAttr("valueOf", intVarName));

    Element summand = getDestDoc().createElementNS(sotxNs, corePrefix + (isIncrement ? "numeral" : "subtrahend"));
    summand.setAttributeNode(createXsiTypeAttr(corePrefix + "IntegerLiteral"));
    summand.setAttributeNode(createAttr("value", "1"));

    term.appendChild(numeral);
    term.appendChild(summand);
    // The element from createActionAssignment is nested. Its parent is the action that callers
    // append to the flow.
    return (Element) action.getParentNode();
  }

  /**
   * Process configuration and extract the loop information if it is a list forEach loop
   * @param aDestRealisation
   * @param aSrcConfiguration
   * @param aDestConfiguration
   * @return the loop information, m_isListForEach is true if it is a ForEachLoop and collection is a list
   */
  private ConfResult processConfiguration(Element aDestRealisation, Element aSrcConfiguration,
      Element aDestConfiguration) {
    // Defaults to a non-list result when the configuration has no realisation child. If there are
    // several, the last one decides.
    ConfResult configResult = new ConfResult(false, null, null, null);
    addAttributes(aDestConfiguration, aSrcConfiguration);
    // The configuration is attached to the realisation before its children, so it precedes the
    // flow appended later.
    aDestRealisation.appendChild(aDestConfiguration);
    NodeList lSrcChilds = aSrcConfiguration.getChildNodes();
    for (int i = 0; i < lSrcChilds.getLength(); i++) {
      Node lSrcChild = lSrcChilds.item(i);

      if (isTextOrCData(lSrcChild)) {
        addTxtChild(aDestConfiguration, lSrcChild);
      } else if (lSrcChild.getNodeType() == Node.ELEMENT_NODE) {
        Element destChild = getDestDoc().createElementNS("http://www.softing.com/SOTX/3.0.0",
            getConvData().getCoreDestPrefix() + lSrcChild.getLocalName());

        if (lSrcChild.getLocalName().equals("realisation")) {
          getConvData().addTempPrefixesForOldNS(lSrcChild);
          configResult = processConfigRealisation(aDestConfiguration, (Element) lSrcChild, destChild);
          getConvData().removeTempPrefixesForOldNS(lSrcChild);
        } else {
          getConvData().findFittingTransformer((Element) lSrcChild)
              .addElementChild(aDestConfiguration, (Element) lSrcChild, destChild);
        }

      } else {
        getConvData().getLogger().writeWarning("Unexpected XML-Child type while converting: " + lSrcChild.getNodeType());
      }
    }
    return configResult;
  }

  /**
   * True when the locator is an IntegerVariable and the collection is not a Map term. Only such
   * loops can be rewritten with an integer index.
   */
  protected boolean isListCollection(Element aSrcRealisation) {
    Element srcLocator = getChildElement(aSrcRealisation, null, "locator");
    Element srcCollection = getChildElement(aSrcRealisation, null, "collection"); // Collection or Map

    if (!isMapTerm(getXsiType(srcCollection)) && "IntegerVariable".equals(getXsiType(srcLocator))) {
      return true;
    }
    return false;
  }

  /**
   * Process ForEachLoop with list collection
   * @param aDestConfiguration
   * @param aSrcRealisation
   * @param aDestRealisation
   * @return the loop information, m_isListForEach is true if it is a list ForEachLoop
   */
  private ConfResult processConfigRealisation(Element aDestConfiguration, Element aSrcRealisation,
      Element aDestRealisation) {
    boolean isListForEach = false;
    String intVarName = null;
    Element srcCollection = null;
    HashMap<String, LinkedList<String>> nsEnvironment = null;

    // Only a ForEachLoop can become a while loop. Any other realisation goes to its fitting
    // transformer unchanged.
    if (getXsiType(aSrcRealisation).equals("ForEachLoop")) {
      srcCollection = getChildElement(aSrcRealisation, "http://iso.org/OTX/1.0.0", "collection"); // Collection or Map

      // obtain collection element
      if (isListCollection(aSrcRealisation)) {
        Element srcLocator = getChildElement(aSrcRealisation, "http://iso.org/OTX/1.0.0", "locator");
        isListForEach = true;
        // The locator's variable name is reused as the while loop's index variable.
        intVarName = getAttribute(srcLocator, "name");
        // the attributes of the collection attribute can only be resolved with the actual namespaces
        nsEnvironment = getConvData().getTempPrefixesClone();
      }
    }

    if (isListForEach) {
      // isPostTested false with a constant true test gives a loop that exits only through the
      // break in the exit branch.
      aDestRealisation.setAttributeNode(createXsiTypeAttr(getConvData().getCoreDestPrefix() + "WhileLoop"));
      aDestRealisation.setAttributeNode(createAttr("isPostTested", "false"));

      // create while true condition
      Element destTest = getDestDoc().createElementNS("http://www.softing.com/SOTX/3.0.0",
          getConvData().getCoreDestPrefix() + "test");
      destTest.setAttributeNode(createXsiTypeAttr(getConvData().getCoreDestPrefix() + "BooleanLiteral"));
      destTest.setAttributeNode(createAttr("value", "true"));
      aDestRealisation.appendChild(destTest);
      // Only the test is placed here. Locator and collection are not copied, and the collection
      // reappears in the exit condition instead.
      aDestConfiguration.appendChild(aDestRealisation);
    } else {
      getConvData().findFittingTransformer(aSrcRealisation)
          .addElementChild(aDestConfiguration, aSrcRealisation, aDestRealisation);
    }
    return new ConfResult(isListForEach, intVarName, srcCollection, nsEnvironment);
  }


  /**
   * The index starts at -1 because the increment runs at the top of every pass, so the first pass
   * sees 0.
   */
  private Element createVariableInit(String intVarName) {
    String corePrefix = getConvData().getCoreDestPrefix();

    Element action = createActionAssignment();

    createAssignmentResult(action, corePrefix + "IntegerVariable", intVarName);
    Element term = createTermElement(action, corePrefix + "IntegerLiteral");
    term.setAttributeNode(createAttr("value", "-1"));
    return (Element) action.getParentNode();
  }
}
