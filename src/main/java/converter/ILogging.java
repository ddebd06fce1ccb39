package converter;

import java.util.ArrayList;

/**
 * Logging Interface 
 * 
 * used by the conversion to write a log
 *
 */

public interface ILogging {
    public void writeError(String errorMessage);
    public void writeWarning(String warningMessage);
    public void writeInfo(String infoMessage);
    public void writeFailError(String cause);
    /**
     * ReportGenerator splits each entry at its first colon into a type and a message.
     */
    public ArrayList<String> getAll();
}
