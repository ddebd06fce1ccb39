/*
 * Lists SQL and DiagDataBrowsing types that only change name, each with its destination namespace.
 * The rename itself is done by the abstract rename base class, which reads this table through
 * getRenameMap. Connection and ResultSet are entered with putDatatype, and the operations with
 * put.
 */
package converter.transformers.toStx.fromIsoOtx;

import converter.transformers.AbstractConversionData;
import converter.transformers.AbstractRenameTransformer;

import java.util.HashMap;
import java.util.Map;

/**
 * Transformers all OTX types which were renamed and are not in the same OTX package.<br>
 */
public class RenameTransformer extends AbstractRenameTransformer {

    /**
     * Keyed by ISO xsi type. This static table is shared by all instances and also drives
     * registration in the constructor.
     */
    private static Map<String, String[]> m_renames = new HashMap<String, String[]>();
    static {
    	putDatatype(m_renames, "Connection", "SQLConnection", "http://www.softing.com/SOTX/3.0.0/SQL");
    	putDatatype(m_renames, "ResultSet", "SQLResultSet", "http://www.softing.com/SOTX/3.0.0/SQL");
    	put(m_renames, "ExecuteQuery", "ExecuteSQLQuery", "http://www.softing.com/SOTX/3.0.0/SQL");
    	put(m_renames, "ExecuteUpdate", "ExecuteSQLUpdate", "http://www.softing.com/SOTX/3.0.0/SQL");
    	put(m_renames, "GetResultValueAsString", "GetSQLResultValueAsString", "http://www.softing.com/SOTX/3.0.0/SQL");
    	put(m_renames, "GetResultValueAsBoolean", "GetSQLResultValueAsBoolean", "http://www.softing.com/SOTX/3.0.0/SQL");
    	put(m_renames, "GetResultValueAsByteField", "GetSQLResultValueAsByteField", "http://www.softing.com/SOTX/3.0.0/SQL");
    	put(m_renames, "GetResultValueAsFloat", "GetSQLResultValueAsFloat", "http://www.softing.com/SOTX/3.0.0/SQL");
    	put(m_renames, "GetResultValueAsInteger", "GetSQLResultValueAsInteger", "http://www.softing.com/SOTX/3.0.0/SQL");
    	put(m_renames, "CloseConnection", "CloseSQLConnection", "http://www.softing.com/SOTX/3.0.0/SQL");
    	put(m_renames, "GetComParameterList", "GetComParametersAsList", "http://www.softing.com/SOTX/3.0.0/DiagDataBrowsing");
    	put(m_renames, "IsParameterConstant", "IsConstantParameter", "http://www.softing.com/SOTX/3.0.0/DiagDataBrowsing");
    }

	public RenameTransformer(final AbstractConversionData convData) {
		super(convData);
    	// Registration iterates over the table, so adding an entry to the static block is enough
    	// to register a new type.
    	for (String xsiType : m_renames.keySet())
    		convData.addTransformerByType(this, xsiType);
	}

	@Override
	protected Map<String, String[]> getRenameMap() {
		return m_renames;
	}
}
