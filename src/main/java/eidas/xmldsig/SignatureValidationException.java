/*
 * An unchecked exception that carries a signature validation outcome as a Code, each code pairing
 * a number with a default message. It can also carry an optional simple and detailed report
 * string. Constructors without reports leave both null, and constructors without a cause use the
 * code's message as the exception message.
 */
package eidas.xmldsig;

public class SignatureValidationException extends RuntimeException {

    public final Code code;
    private final String simpleReport;
    private final String detailedReport;

    /**
     * Numbers run from 0 to 7 in declaration order, with OK as 0 and every other outcome nonzero.
     */
    public enum Code{
        OK (0, "Signature validated"),
        VALIDATE_ERROR (1, "Error validating signature"),
        INVALID_SIGNATURES (2, "Invalid signatures"),
        DOCUMENT_NOT_SIGNED (3, "Document not signed"),
        INVALID_DOCUMENT_FORMAT (4, "Invalid signed document format"),
        SIGNING_CERT_EXPIRED (5, "Signing certificate expired"),
        SIGNING_CERT_REVOKED(6, "Signing certificate revoked"),
        INDETERMINATE_SIGNATURES (7, "Indeterminate signatures");

        Code(int code, String message) {
            this.code = code;
            this.message = message;
        }

        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        /**
         * Enum constants are single shared instances, so this setter and setMessage change the
         * value for every holder of that constant in the JVM.
         */
        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    public SignatureValidationException(Code code) {
        super(code.getMessage());
        this.code = code;
        this.simpleReport = null;
        this.detailedReport = null;
    }

    /**
     * Only the cause goes to the superclass, so getMessage returns the cause's toString and not
     * the code's message.
     */
    public SignatureValidationException(Code code, Throwable throwable) {
        super(throwable);
        this.code = code;
        this.simpleReport = null;
        this.detailedReport = null;
    }

    public SignatureValidationException(Code code, String simpleReport, String detailedReport) {
        super(code.getMessage());
        this.code = code;
        this.simpleReport = simpleReport;
        this.detailedReport = detailedReport;
    }

    public SignatureValidationException(Code code, String simpleReport, String detailedReport, Throwable throwable) {
        super(code.getMessage(), throwable);
        this.code = code;
        this.simpleReport = simpleReport;
        this.detailedReport = detailedReport;
    }
}
