// Stand-in for the Kingdee Cosmic platform class of this name: a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code.getMessage());
    }

    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(code.getMessage(), cause);
    }
}
