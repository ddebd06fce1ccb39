package converter.dataStorage;

import converter.ILogging;
import converter.transformers.BaseTransformer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Per-procedure bookkeeping: names already taken, variables to add, pending type changes, and one
 * generated temporary variable per datatype.
 */
public class Procedure {
    private final String m_name;
    private final Element m_procedureElementDest;
    private final ILogging m_logger;
    /**
     * Holds both names read from the source (initVariableNames) and names added later, so
     * addNewVariable rejects a clash with either.
     */
    private final Set<String> m_variableNames = new HashSet<String>();
    /**
     * Iteration follows the order in which variables were added.
     */
    private final Map<String, Element> m_newVariables = new LinkedHashMap<String, Element>();
    private final Map<String, String> m_newVariableTypes = new HashMap<String, String>();
    
    // Map <DataTypeCanonical, UniqueName> saves the names of the temporary variables needed in the procedure
    private final Map<String, String> m_generatedVariables = new HashMap<String, String>();

    public Procedure(String name, Element procedureElementDest, ILogging logger) {
        m_name = name;
        m_procedureElementDest = procedureElementDest;
        m_logger = logger;
    }

    public String getName() {
        return m_name;
    }
    
    /**
     * Gets the section "DECLARATIONS" of a procedure, creating it if it is missing.
     * 
     * @param doc the main and only xml Document
     * @param realisationNS the namespace URI of the realisation and declarations elements
     * @param prefix the prefix put in front of the created element names
     * 
     * @return the declarations element
     */
    public Element getOrCreateDeclarationsDest(Document doc, String realisationNS, String prefix) {

        // A missing realisation is appended at the end of the procedure, a missing declarations
        // element goes before the flow.
        // The namespace prefix is prepended verbatim, so it must include any colon.
        Element realisation = BaseTransformer.getChildElement(m_procedureElementDest, realisationNS, "realisation");
        if (realisation == null) {
            realisation = doc.createElementNS(realisationNS, prefix + "realisation");
            m_procedureElementDest.appendChild(realisation);
        }
        
        Element declarations = BaseTransformer.getChildElement(realisation, realisationNS, "declarations");
        if (declarations == null) {
            declarations = doc.createElementNS(realisationNS, prefix + "declarations");
            realisation.insertBefore(declarations, BaseTransformer.getChildElement(realisation, realisationNS, "flow"));
        }
        
        return declarations;
    }

    private Element getDeclarationsDest() {
        
        Element realisation = BaseTransformer.getChildElement(m_procedureElementDest, null, "realisation");
        if (realisation != null) {
            return BaseTransformer.getChildElement(realisation, null, "declarations");
        }
        
        return null;
    }

    private Element getParametersDest() {
        
        Element realisation = BaseTransformer.getChildElement(m_procedureElementDest, null, "realisation");
        if (realisation != null) {
            return BaseTransformer.getChildElement(realisation, null, "parameters");
        }
        
        return null;
    }
    
    /**
     * Checks if a new variable named 'varName' can be set relative to the other existing variable names in a procedure.
     * 
     * @param varName the name of the new variable to be set
     * @param newVariable the element of the new variable
     * @return true if the name of the new variable did not already exist in the procedure,
     *         and false otherwise (because there should not be 2 or more variable with same names)
     */
    public boolean addNewVariable(String varName, Element newVariable) {
        if (m_variableNames.contains(varName)) {
            return false;
        }
        m_newVariables.put(varName, newVariable);
        m_variableNames.add(varName);
        return true;
    }
    
    /**
     * @return m_newVariables
     */
    public Map<String, Element> getNewVariables() {
        // Returns the live map, not a copy.
        return m_newVariables;
    }
    
    public Set<String> getVariableNames() {
        // Live set; adding to it reserves names for addNewVariable.
        return m_variableNames;
    }
    
    public void initVariableNames(Element declarationsSourceElement, Element parametersSourceElement) {
        // get all variable names
        if(declarationsSourceElement != null) {
            NodeList childNodes = declarationsSourceElement.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node child = childNodes.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    Element variable = (Element) child;
                    // An element without a name attribute reserves the empty name.
                    m_variableNames.add(variable.getAttribute("name"));
                }
            }
        }
        if(parametersSourceElement != null) {
            NodeList childNodes = parametersSourceElement.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node child = childNodes.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    Element variable = (Element) child;
                    m_variableNames.add(variable.getAttribute("name"));
                }
            }
        }
    }
    
    public void changeVariableType(String name, String canonical) {
        // A second, different type for the same variable is logged as an error, but the latest
        // type is still recorded. Repeating the same type is accepted silently.
        if (m_newVariableTypes.containsKey(name)
                && !canonical.equals(m_newVariableTypes.get(name))) {
            
            // Canonical names containing "File" get the FileHandle message instead.
            if(canonical.contains("File")) {
                m_logger.writeError("The FileHandle variable '" + name + "' was used for reading and for writing simultaneously.");
            } else {
                m_logger.writeError("The type of the variable '" + name + "' was changed more than once");
            }
        }
        m_newVariableTypes.put(name, canonical);
    }
    
    public void changeVarTypes() {
        Element declDest = getDeclarationsDest();
        Element paramDest = getParametersDest();
        // Declarations are tried before parameters, so a name present in both changes only the
        // declaration. Changing a parameter is allowed but warns that calls may need manual
        // changes; a name found in neither is an error.
        for (Map.Entry<String, String> entry : m_newVariableTypes.entrySet()) {
            String variableName = entry.getKey();
            String newDatatypeCanonical = entry.getValue();
            if (declDest != null && BaseTransformer.changeTypeOfVariable(declDest, variableName, newDatatypeCanonical)) {
                // okay
            } else if (paramDest != null && BaseTransformer.changeTypeOfVariable(paramDest, variableName, newDatatypeCanonical)) {
                // okay, but there was a warning
                m_logger.writeWarning("The type of the parameter '" + variableName + "' in the procedure '" + getName() + "' has changed.");
                m_logger.writeWarning("Calls to this procedure may have to be adapted manually.");
            } else {
                m_logger.writeError("The variable '" + variableName + "' could not be found in the script.");
            }
        }
    }

    /**
    * Check if procedure already has an temporary variable of a specified Type or not
    * 
    * @param canonicalName the canonical name of the datatype whose generated variable is looked up

    * @return true if the Generated-Variable-Name was already stored in the procedure, otherwise false.
    */
    public boolean hasGeneratedVariableByType (String canonicalName) {
       // A null type never has a generated variable. setGeneratedVariableByType also ignores null,
       // keeping at most one temporary per datatype.
       if(canonicalName == null) {
            return false;
       }
       return m_generatedVariables.containsKey(canonicalName);
    }
    
    /**
     * 
     * @param canonicalName the canonical name of the datatype which is used as the key to get its generated variable name 
     *        from the Map.
     * @return the name of the generated variable from Map m_generatedVariables, or null if none is stored

     */
    public String getGeneratedVariableByType(String canonicalName) {
        
        return m_generatedVariables.get(canonicalName);
    }
    
    /**
    * set a temporary variable name of a specified datatype to procedure
    * 
    * @param canonicalName the canonical name of the datatype which is used as the key for the generated variable name
    * @param generatedName the name of the generated variable stored as the value in the Map m_generatedVariables
    */
    public void setGeneratedVariableByType (String canonicalName, String generatedName) {
        if(canonicalName != null)
        {
            // A later name for the same datatype replaces the earlier one.
            m_generatedVariables.put(canonicalName, generatedName);
        }
    }
    
    /**
    * get the new type recorded for a variable
    * 
    * @param variableName the key in the Map m_newVariableTypes which is used to return the value that is stored with this key in the Map.
    *
    * @return the canonical name of the new datatype of the specified variable, or null if none was recorded.
    */
    public String getVariableType(String variableName) {
        return m_newVariableTypes.get(variableName);
    }
}
