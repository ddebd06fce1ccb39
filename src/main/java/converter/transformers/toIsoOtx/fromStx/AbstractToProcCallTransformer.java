/*
 * Replaces a source term by a procedure call and a reference to its result. processElementChild
 * builds a call to a procedure from the file util import and inserts it as an action before the
 * destination element. It fills the call's input arguments through the subclass, then adds an
 * "outArg" bound to a new result variable. Finally it turns the destination into a core
 * "<type>Value" term whose valueOf names that variable. Subclasses supply, per xsi type, the
 * result type, procedure name, result variable name and input arguments.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public abstract class AbstractToProcCallTransformer extends BaseTransformer
{
    public AbstractToProcCallTransformer(AbstractConversionData conversionData)
    {
        super(conversionData);
    }

    @Override protected void processElementChild(Element srcElement, Element destElement)
    {
        String xsiType = getXsiType(srcElement);

        String resultVarName = createProcCall(srcElement, destElement, xsiType);

        // For a result type "String", the xsi type is the core destination prefix followed by
        // "StringValue".
        Attr xsiAttr = createXsiTypeAttr(getConvData().getCoreDestPrefix() + getResultType(xsiType) + "Value");
        destElement.setAttributeNode(xsiAttr);
        destElement.setAttribute("valueOf", resultVarName);

    }

    protected abstract String getResultType(String xsiType);
    protected abstract String getProcCallName(String xsiType);
    protected abstract String createResultVariable(String xsiType);
    protected abstract void createInputProcCallChilds(Element srcElement, Element arguments, String xsiType);

    private String createProcCall(Element srcElement, Element destElement, String xsiType)
    {
        // The cast requires the conversion data to be a ConversionData; the procedure name is that
        // import's prefix, a colon and the subclass's name.
        String importPrefix = ((ConversionData)getConvData()).addNewFileUtilImport();
        String procedureName = importPrefix + ":" + getProcCallName(xsiType);
        Element arguments = createProcedureCall(procedureName);
        // The code takes the call element to be the grandparent of the returned arguments node; it
        // is this call that is inserted before the destination.
        Element procCall = (Element)arguments.getParentNode().getParentNode();
        insertActionBefore(destElement, procCall);
        return createProcedureCallChilds(srcElement, arguments, xsiType);
    }

    private String createProcedureCallChilds(Element srcElement, Element arguments, String xsiType)
    {
        // Inputs are added first, so the "outArg" for the result follows them.
        createInputProcCallChilds(srcElement, arguments, xsiType);
        return createResultProcCallChild(arguments, xsiType);
    }

    private String createResultProcCallChild(Element arguments, String xsiType)
    {
        String resultVarname = createResultVariable(xsiType);
        Element newTarget =  createParam(arguments, "outArg", "result");

        // The out argument holds a core variable reference of type "<prefix><type>Variable", named
        // after the new result variable.
        Element newVar = createCoreNode(
                newTarget, "variable", getConvData().getCoreDestPrefix() + getResultType(xsiType) + "Variable");
        newVar.setAttribute("name", resultVarname);
        return resultVarname;
    }

    protected Element createParam(Element parent, String param, String name)
    {
        Element procCallChild = createCoreNode(parent, param, null);
        procCallChild.setAttribute("param", name);
        return procCallChild;
    }

}
