/*
 * Converts the flow of a ForEachLoop over a list into an index loop. The locator becomes an
 * integer index variable, and an assignment added to the flow copies the list element at that
 * index into the original locator variable. isFittingTransformer inspects the source tree.
 * processElementChild works on the destination tree around the flow, so the loop's configuration
 * must already be converted when the flow is processed. When the collection is not a plain
 * variable reference, its expression is moved into a temporary list variable that is assigned just
 * before the loop.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class ForEachLoopTransformer extends BaseTransformer {
    public ForEachLoopTransformer(ConversionData convData) {
        super(convData);
        // Registered by element name for SOTX loop, realisation and flow. Whether the loop really
        // is a ForEachLoop over a list is only checked in isFittingTransformer.
        convData.addTransformerByName(this,
                "http://www.softing.com/SOTX/3.0.0", "loop",
                "http://www.softing.com/SOTX/3.0.0", "realisation",
                "http://www.softing.com/SOTX/3.0.0", "flow");
    }

    @Override
    public boolean isFittingTransformer(Element srcElem) {
        // srcElem is the flow, so its parent holds the configuration. A missing configuration or
        // realisation, or a realisation not typed ForEachLoop, rejects the element.
        Element configuration = getChildElement((Element) srcElem.getParentNode(), null, "configuration");
        if(configuration == null)
            return false;
        Element realisation = getChildElement(configuration, null, "realisation");
        if(realisation == null)
            return false;

        if(!"ForEachLoop".equals(getXsiType(realisation)))
            return false;

        return isListCollection(realisation);

    }

    /**
     * A collection whose xsi:type isMapTerm reports as a map is rejected. Every other collection
     * type counts as a list.
     */
    protected boolean isListCollection(Element realisation) {
        final Element collection = getChildElement(realisation, null, "collection");

        if(isMapTerm(getXsiType(collection)))
            return false;
        else return true;
    }

    @Override
    protected void processElementChild(Element srcElem, Element destFlow) {
        // The element passed in is the destination flow. Its parent is the loop's realisation,
        // which holds the configuration.
        final Element destLoopRealisation = (Element) destFlow.getParentNode();
        final Element destRealisation = getChildElement(getChildElement(destLoopRealisation, null, "configuration"), null, "realisation");


        // The locator's name and prefixed type are read from the already converted destination, so
        // they carry destination names.
        final Element destLocator = getChildElement(destRealisation, null, "locator");
        final String locatorVarName = destLocator.getAttribute("name");
        if (locatorVarName != null)
        {
            final String locatorType = getXsiTypeWithPrefix(destLocator);

            //handle collection
            String collectionVarName;
            final Element destCollection = getChildElement(destRealisation, null, "collection");
            // A collection that is a bare variable reference, with valueOf and no path, is
            // iterated directly. Anything else, such as an expression or a path into a structure,
            // is first copied into a temporary list.
            if (getChildElement(destCollection, null, "path") == null && destCollection.hasAttribute("valueOf"))
            {
                collectionVarName = destCollection.getAttribute("valueOf");
            }
            else
            {
                //add extra assignment
                assert locatorType.endsWith("Variable");
                // The element type is the locator type without its Variable suffix. For example, a
                // prefixed StringVariable gives the same prefix followed by String.
                final String baseType = locatorType.substring(0, locatorType.length() - "Variable".length());
                Element collectionListSpec = createListVariableType(baseType);
                // Later code uses the name that createNewVariable returns, not the literal
                // tmpcollection.
                collectionVarName = createNewVariable("tmpcollection", collectionListSpec);

                // The assignment goes into the loop's parent, ahead of the loop itself, so
                // the temporary list is filled before the loop starts.
                Element insertBeforeElement = (Element) destLoopRealisation.getParentNode();

                Element insertParent = (Element) insertBeforeElement.getParentNode();

                Element destCollectionAssignment = createActionAssignment();
                // It is the assignment's parent node from createActionAssignment that is inserted
                // ahead of the loop element, not the assignment itself.
                insertParent.insertBefore(destCollectionAssignment.getParentNode(), insertBeforeElement);

                createAssignmentResult(destCollectionAssignment, getConvData().getCoreDestPrefix() + "ListVariable", collectionVarName); //TODO: Generisch + Collection

                // The converted collection expression is moved out of the realisation and renamed
                // to term, so it becomes the assignment's value. A new collection element pointing
                // at the temporary variable takes its place.
                destCollectionAssignment.appendChild(destCollection);
                getDestDoc().renameNode(destCollection, getConvData().getCoreDestNameSpace(), getConvData().getCoreDestPrefix() + "term");

                Element collection = getDestDoc().createElementNS(getConvData().getCoreDestNameSpace(), getConvData().getCoreDestPrefix() + "collection");
                collection.setAttribute("xsi:type", getConvData().getCoreDestPrefix() + "ListValue");
                collection.setAttribute("valueOf", collectionVarName);
                destRealisation.appendChild(collection);
            }

            // The locator is replaced by an integer index, because the element is now fetched by
            // position inside the loop body.
            Element integerTypeSpec = createIntegerVariableType();

            // The locator turns into an integer index, e.g. "item" becomes "item_index1". The name
            // returned by createNewVariable is the one used from here on.
            String numberVarName = createNewVariable(locatorVarName + "_index", integerTypeSpec);

            // From here on the locator names the index. locatorVarName still holds the original
            // variable, which receives each element in the assignment below.
            destLocator.setAttribute("name", numberVarName);
            destLocator.setAttribute("xsi:type", getConvData().getCoreDestPrefix() + "IntegerVariable");

            Element destAssignment = createActionAssignment();

            // The assignment is added to the flow before the base class processes the source
            // flow's children.
            destFlow.appendChild(destAssignment.getParentNode());

            createAssignmentResult(destAssignment, locatorType, locatorVarName);

            // The term type is the locator type with Variable replaced by Value; for example,
            // StringVariable gives StringValue. Its path steps into the collection variable by the
            // index variable.
            Element term = createTermElement(destAssignment, locatorType.replaceAll("Variable", "Value"));
            term.setAttribute("valueOf", collectionVarName);
            Element path = getDestDoc().createElementNS(getConvData().getCoreDestNameSpace(), getConvData().getCoreDestPrefix() + "path");
            term.appendChild(path);
            Element stepByIndex = getDestDoc().createElementNS(getConvData().getCoreDestNameSpace(), getConvData().getCoreDestPrefix() + "stepByIndex");
            path.appendChild(stepByIndex);
            stepByIndex.setAttribute("xsi:type", getConvData().getCoreDestPrefix() + "IntegerValue");
            stepByIndex.setAttribute("valueOf", numberVarName);
        }

        // The remaining source flow content is converted by the base class into destFlow after the
        // added assignment.
        super.processElementChild(srcElem, destFlow);
    }
}
