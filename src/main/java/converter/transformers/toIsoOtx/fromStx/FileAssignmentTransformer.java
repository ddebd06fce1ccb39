/*
 * Converts an assignment whose result is a FileVariable and whose term is a FileValue or OpenFile
 * into an OTX Assignment that uses file handle types. isFittingTransformer decides which source
 * assignments reach processElementChild. processElementChild then branches on the term's xsi:type.
 * A FileValue term reuses the handle type already recorded for the source variable. Any other term
 * is converted by its own transformer, and the type it ends up with picks a read or a write
 * handle. Both branches can update the variable type registry through changeVariableType, so later
 * references to the result variable see the handle type.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class FileAssignmentTransformer extends BaseTransformer {
    public FileAssignmentTransformer(AbstractConversionData convData)
    {
        super(convData);
        // Registered for the general Assignment type. isFittingTransformer below is what narrows
        // this to file assignments.
        convData.addTransformerByType(this, "Assignment");
    }

    @Override
    protected void processElementChild(Element srcElem, Element destElem) {
        setXsiType(destElem, getCoreDestNameSpace(), "Assignment");

        // result and term are used here without a null check. isFittingTransformer returns false
        // when either child is missing.
        Element result = getChildElement(srcElem, null, "result");
        String oldVarName = result.getAttribute("name");
        Element term = getChildElement(srcElem, null, "term");
        String xsiType = getXsiType(term);

        // A path child on the result means the target is an element inside a collection or
        // structure. Only a warning is logged, and the conversion goes on.
        if (getChildElement(result, null, "path") != null)//Fall wie bei var A : list(list(file)) = list[list[fileValue]] ...
        {
            //TODO: Wie und wie kann etwas dagegen getan werden?
            getConvData().getLogger().writeWarning("Collections/Structs holding FileHandles may produce defect scripts.");
        }

        if(xsiType.equals("FileValue")) {
            processWithValueTerm(destElem, oldVarName, result, term);

            // This second check covers the source side: a FileValue term that reads through a path
            // into a collection or structure.
            if (getChildElement(term, null, "path") != null)
                getConvData().getLogger().writeWarning("Collections/Structs holding FileHandles may produce defect scripts.");
        }
        else {
            processWithOpenFileTerm(destElem, oldVarName, result, term);
        }
    }

    private void processWithOpenFileTerm(Element destElem, String oldVarName, Element result, Element term) {
        String fileNs = "http://iso.org/OTX/1.0.0/File";
        // The result is created first with the placeholder type Dummy, because the handle kind is
        // only known after the term is converted. Its xsi:type is overwritten at the end of this
        // method.
        Element resultDummy = createVariableFromVariable(destElem, getCoreDestNameSpace(), "result", fileNs, "Dummy", result);

        Element newTerm = getDestDoc().createElementNS(getCoreDestNameSpace(), getConvData().getCoreDestPrefix() + "term");
        // The term is converted by whichever transformer fits it. newTerm's xsi:type is read only
        // afterwards, so this call must come before the handle type is chosen.
        getConvData().findFittingTransformer(term).addElementChild(destElem, term, newTerm);

        String fileHandleType;
        // Only OpenFileForRead yields a read handle. Every other converted term type falls to
        // FileWriteHandle.
        if(getXsiType(newTerm).equals("OpenFileForRead"))
            fileHandleType = "FileReadHandle";
        else
            fileHandleType = "FileWriteHandle";

        // The registry stores the type with its resolved prefix. The element's xsi:type gets the
        // bare name plus Variable through setXsiType.
        getConvData().changeVariableType(oldVarName, resolveNamespace(fileNs) + fileHandleType);
        setXsiType(resultDummy, fileNs, fileHandleType + "Variable");
    }

    private void processWithValueTerm(Element destElem,  String oldVarName, Element result, Element term) {
        String fileNs = "http://iso.org/OTX/1.0.0/File";
        String termVarName = term.getAttribute("valueOf");
        // When no type is recorded for the source variable, the result defaults to a read handle
        // and the registry entry for the result variable is left unchanged.
        String variableType = getConvData().getVariableType(termVarName);
        if(variableType == null)
        {
            variableType = resolveNamespace(fileNs) + "FileReadHandle";
        }
        else {
            getConvData().changeVariableType(oldVarName, variableType);
        }

        // strip the namespace prefix
        if(variableType.contains(":"))
            variableType = variableType.substring(variableType.indexOf(":") + 1);

        // Example: a recorded prefixed FileWriteHandle becomes FileWriteHandle after stripping.
        // That gives FileWriteHandleVariable for the result and FileWriteHandleValue for the term.
        String varType = variableType + "Variable";
        String valueType = variableType + "Value";

        createVariableFromVariable(destElem, getCoreDestNameSpace(), "result", fileNs, varType, result);
        createValueFromValue(destElem, getCoreDestNameSpace(), "term", fileNs, valueType, term);
    }

    @Override
    public boolean isFittingTransformer(Element srcElement) {
        // Both children are looked up without regard to namespace. The xsi:type comparisons are
        // exact and case sensitive.
        Element term = getChildElement(srcElement, null, "term");
        Element result = getChildElement(srcElement, null, "result");

        if(term == null || result == null)
            return false;

        if(!getXsiType(result).equals("FileVariable"))
            return false;

        String xsiType = getXsiType(term);
        return (xsiType.equals("FileValue") || xsiType.equals("OpenFile"));
    }
}
