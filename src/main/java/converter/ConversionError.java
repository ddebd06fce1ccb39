/*
 * Checked exception for a failed conversion that carries a completion status. The full constructor
 * also logs the message when given a logger, while the short one assumes the conversion failed
 * completely.
 */
package converter;

public class ConversionError extends Exception {
    private static final long serialVersionUID = 1L;

    public static enum Status
    {
        CONVERSION_FAILED_COMPLETELY, 
        CONVERSION_COMPLETED_WITH_ERRORS
    }
    private Status m_Status;
    public ConversionError(String errorMsg, Status status, ILogging logger)
    {
        super(errorMsg);
        // A null logger skips logging, but the message and status are still set.
        if(logger != null) {
            logger.writeError(errorMsg);
        }
        setStatus(status);
    }
    public ConversionError(String errorMsg)
    {
        super(errorMsg);
        setStatus(Status.CONVERSION_FAILED_COMPLETELY);
    }
    public Status getStatus()
    {
        return m_Status;
    }
    
    public void setStatus(Status status)
    {
        m_Status = status;
    }
}
