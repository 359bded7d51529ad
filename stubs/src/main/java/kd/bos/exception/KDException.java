// Stand-in for the platform type kd.bos.exception.KDException: unchecked exception with the message of an ErrorCode.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage());
    }
}
