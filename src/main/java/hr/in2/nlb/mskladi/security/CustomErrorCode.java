package hr.in2.nlb.mskladi.security;

/**
 * The body of a 500 answer of the bank's API that names the failure: {@code {"errorCode": N}}.
 * Read with Gson.
 */
public class CustomErrorCode {

    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }
}
