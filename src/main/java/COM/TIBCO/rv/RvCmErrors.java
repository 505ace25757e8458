package COM.TIBCO.rv;

/**
 * The error values of certified and queue sessions.
 */
public interface RvCmErrors
{
};
