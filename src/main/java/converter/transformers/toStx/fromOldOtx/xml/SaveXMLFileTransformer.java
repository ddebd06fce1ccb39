package converter.transformers.toStx.fromOldOtx.xml;

import converter.transformers.BaseTransformer;
import converter.transformers.toStx.fromOldOtx.ConversionData;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Converts SaveXMLFile into: file = OpenFile(path, false, UTF-8, false); an optional prolog
 * WriteLine; Write(file, ToString(root)); CloseFile(file).
 */
public class SaveXMLFileTransformer extends BaseTransformer
{
    public SaveXMLFileTransformer(ConversionData conversionData)
    {
        super(conversionData);
        conversionData.addTransformerByType(this, "SaveXMLFile");
    }

    @Override
    protected void processElementChild(Element oldOtx_root, Element stx_root)
    {
        Element oldOtx_Root = getChildElement(oldOtx_root, "http://www.softing.com/OTX/softingExtensions/dom", "root");
        Element oldOtx_Path = getChildElement(oldOtx_root, "http://www.softing.com/OTX/softingExtensions/dom", "path");
        Element oldOtx_Prolog = getChildElement(oldOtx_root, "http://www.softing.com/OTX/softingExtensions/dom",
                "writeProlog");
        // declare file variable
        String fileVar = createNewVariable(createFileVariableType());
        // stmt is the action holding stx_root, and core_Branch is its block.
        Node stmt = stx_root.getParentNode();
        Node core_Branch = stmt.getParentNode();
        // open file
        core_Branch.insertBefore(createOpenFileAction(oldOtx_Path, fileVar), stmt);
        // write prolog
        Element node = createPrologBranch(oldOtx_Prolog, fileVar);
        // null means writeProlog is a literal false, so nothing is inserted.
        if (node != null)
        {
            core_Branch.insertBefore(node, stmt);
        }
        // write the XML tree to the file
        transformToWriteNode(stx_root, oldOtx_Root, fileVar);
        // close file: appended after the transformed write action
        createCloseFileAction((Element) core_Branch, fileVar);
    }

    /**
     * Appends an action to the given block which closes the given file variable via CloseFile(file).
     * 
     * @param core_Branch block the action is appended to
     * @param fileVar character data representing the name of the file variable
     */
    private void createCloseFileAction(Element core_Branch, String fileVar)
    {
        String ns_file = "http://www.softing.com/SOTX/3.0.0/File";
        String p_file = resolveNamespace(ns_file);

        Element core_Action = createAction(core_Branch);
        Element core_Realisation = createRealisation(core_Action, p_file + "CloseFile");

        Element fileValue = createNodeWithNS(core_Realisation, ns_file, "file", p_file + "FileValue");
        // The file is referenced by variable name through valueOf.
        fileValue.setAttribute("valueOf", fileVar);
    }

    /**
     * Creates an action which opens the file with the defined path for writing and assigns it to the given file
     * variable: OpenFile(path, readOnly, encoding, append)
     * 
     * @param oldOtx_Value path of the file
     * @param fileVar character data representing the name of the file variable
     * @return action DOM node
     */
    private Node createOpenFileAction(Element oldOtx_Value, String fileVar)
    {
        // Variables
        String ns_file = "http://www.softing.com/SOTX/3.0.0/File";

        String ns_string = "http://www.softing.com/SOTX/3.0.0/StringUtil";
        String p_file = resolveNamespace(ns_file);
        String p_string = resolveNamespace(ns_string);
        String p_core = getConvData().getCoreDestPrefix();

        // File action: set file (for writing) and path
        Element core_Action = createActionAssignment();
        createAssignmentResult(core_Action, p_file + "FileVariable", fileVar);
        Element core_OpenFile = createTermElement(core_Action, p_file + "OpenFile");
        // get path node to be transformed
        Element core_Path = getDestDoc().createElementNS(ns_file, p_file + "path");
        getConvData().findFittingTransformer(oldOtx_Value).addElementChild(core_OpenFile, oldOtx_Value,
                core_Path);
        // create readOnly
        createLiteralElement(core_OpenFile, ns_file, "readOnly", p_core + "BooleanLiteral", "false");
        // create encoding
        createLiteralElement(core_OpenFile, ns_file, "encoding", p_string + "EncodingLiteral", "UTF-8");

        // append false: the file is not added to.
        createLiteralElement(core_OpenFile, ns_file, "append", p_core + "BooleanLiteral", "false");

        return core_Action.getParentNode();
    }

    // transform writeProlog: a literal false writes nothing, a literal true writes the prolog directly, otherwise a
    // branch is created which writes the prolog if writeProlog is true
    private Element createPrologBranch(Element oldOtx_Prolog, String fileVar)
    {
        Element core_Branch;

        String oldOtx_value;
        String oldOtx_type = getXsiType(oldOtx_Prolog);
        // oldOtx_value is assigned only when the type is BooleanLiteral; short-circuiting skips it
        // otherwise. A BooleanLiteral with any value other than "false" or "true" falls through to
        // the runtime branch.
        if (oldOtx_type.equals("BooleanLiteral")
                && ((oldOtx_value = oldOtx_Prolog.getAttribute("value")).equals("false")
                        || oldOtx_value.equals("true")))
        {
            if (oldOtx_value.equals("false"))
            {
                core_Branch = null;
            }
            else
            {
                // The returned action is inserted by the caller before the statement.
                core_Branch = createWritePrologEl(null, fileVar);
            }
        }
        else
        {
            // The value is known only at run time, so a branch with its own ID tests it. The
            // caller inserts the whole branch before the statement.
            core_Branch = createCoreNodeWithID(null, "branch", "Branch");
            Element core_Realisation = createRealisation(core_Branch, null);
            Element core_If = createCoreNode(core_Realisation, "if", null);
            
            Element core_Condition = createIfCondition(core_If);
            Element core_Element = createCoreNode("realisation", null);
            getConvData().findFittingTransformer(oldOtx_Prolog).addElementChild(core_Condition, oldOtx_Prolog,
                    core_Element);

            // write prolog if defined in XML action
            Element core_Flow = createCoreNode(core_If, "flow", null);
            // The return value is not needed here, because the action is created inside core_Flow.
            createWritePrologEl(core_Flow, fileVar);
        }
        return core_Branch;
    }

    /**
     * Creates WriteLine(file, prolog) in parent_block. The prolog literal declares UTF-8, matching
     * the encoding OpenFile uses.
     */
    private Element createWritePrologEl(Element parent_block, String fileVar)
    {

        String ns_file = "http://www.softing.com/SOTX/3.0.0/File";
        String p_file = resolveNamespace(ns_file);

        Element core_Action = createAction(parent_block);
        Element core_Write = createRealisation(core_Action, p_file + "WriteLine");
        Element core_File = createNodeWithNS(core_Write, ns_file, "file", p_file + "FileValue");
        core_File.setAttribute("valueOf", fileVar);

        // Write prolog as it is written
        createLiteralElement(core_Write, ns_file, "text", getConvData().getCoreDestPrefix()
                + "StringLiteral",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        return core_Action;
    }

    /**
     * Retypes instance as a File Write of ToString(root) to the file variable.
     */
    private void transformToWriteNode(Element instance, Element nodeInput, String fileVar)
    {
        String ns_file = "http://www.softing.com/SOTX/3.0.0/File";
        String p_file = resolveNamespace(ns_file);

        setXsiType(instance, ns_file, "Write");
        // transform File node
        Element core_Node = createNodeWithNS(instance, ns_file, "file", p_file + "FileValue");
        core_Node.setAttribute("valueOf", fileVar);

        // transform Text node
        Element core_Text = createNodeWithNS(instance, ns_file, "text", getConvData().getCoreDestPrefix()
                + "ToString");
        // Transform Term node
        Element core_Term = createCoreNode("term", null);
        // The old root is converted by its fitting transformer into the "term" of ToString.
        getConvData().findFittingTransformer(nodeInput).addElementChild(core_Text, nodeInput, core_Term);
    }
}
