/*
 * Renames source types to new names in the target namespaces using a static table filled once per
 * class load. The constructor registers this transformer for every key in the table, and
 * getRenameMap hands the same table to the base class, which does the rename.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.AbstractRenameTransformer;

import java.util.HashMap;
import java.util.Map;

public class RenameTransformer extends AbstractRenameTransformer
{
  /**
   * This field initializer must stay above the static block. Static initializers run in text
   * order, so the map has to exist before the put calls fill it.
   */
  private static Map<String, String[]> m_renames = new HashMap<String, String[]>();
  
  public RenameTransformer(AbstractConversionData convData)
  {
    super(convData);
    
    // HashMap keys come in no fixed order, so the registration order is arbitrary.
    for (String key : m_renames.keySet())
      convData.addTransformerByType(this, key);
  }

  static
  {
    put(m_renames, "ListIndicesOf", "ListIndexOfAny", "http://iso.org/OTX/1.0.0/Util");
    
    // The SQL names drop their SQL part. For example, ExecuteSQLQuery becomes ExecuteQuery in the
    // SQL namespace.
    putDatatype(m_renames, "SQLConnection", "Connection", "http://iso.org/OTX/1.0.0/SQL");
    putDatatype(m_renames, "SQLResultSet", "ResultSet", "http://iso.org/OTX/1.0.0/SQL");
    put(m_renames, "ExecuteSQLQuery", "ExecuteQuery", "http://iso.org/OTX/1.0.0/SQL");
    put(m_renames, "ExecuteSQLUpdate", "ExecuteUpdate", "http://iso.org/OTX/1.0.0/SQL");
    put(m_renames, "GetSQLResultValueAsString", "GetResultValueAsString", "http://iso.org/OTX/1.0.0/SQL");
    put(m_renames, "GetSQLResultValueAsBoolean", "GetResultValueAsBoolean", "http://iso.org/OTX/1.0.0/SQL");
    put(m_renames, "GetSQLResultValueAsByteField", "GetResultValueAsByteField", "http://iso.org/OTX/1.0.0/SQL");
    put(m_renames, "GetSQLResultValueAsFloat", "GetResultValueAsFloat", "http://iso.org/OTX/1.0.0/SQL");
    put(m_renames, "GetSQLResultValueAsInteger", "GetResultValueAsInteger", "http://iso.org/OTX/1.0.0/SQL");
    put(m_renames, "CloseSQLConnection", "CloseConnection", "http://iso.org/OTX/1.0.0/SQL");
       
    put(m_renames, "GetComParametersAsList", "GetComParameterList", "http://iso.org/OTX/1.0.0/DiagComPlus");
    put(m_renames, "IsConstantParameter", "IsParameterConstant", "http://iso.org/OTX/1.0.0/DiagDataBrowsingPlus");
  }

  @Override
  protected Map<String, String[]> getRenameMap()
  {
    // Returns the shared static map itself, so anything that changes it affects every instance.
    return m_renames;
  }

}
