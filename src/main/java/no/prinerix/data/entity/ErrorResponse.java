package no.prinerix.data.entity;

/**
 * The object received if access error is occurred.
 */
public class ErrorResponse {
    public int status;
    public String error;

    public ErrorResponse() {
    }

    public ErrorResponse( String error ) {
        this.error = error;
    }

    /**
     * Gives a fixed fallback text when the response carried no error message.
     */
    @Override
    public String toString() {
        return error != null ? error : "Network error";
    }

}
