// Stand-in for the platform's exception: an error code and the cause it wraps.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getCode() + ": " + errorCode.getMessage(), cause);
    }
}
