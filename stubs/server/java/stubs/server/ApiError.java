// Stand-in for the app's REST backend: an error answer in the app's shape {"error":{"code","message","messageHtml"}}.
package stubs.server;

public class ApiError extends RuntimeException {
    public final int status;
    public final int code;

    public ApiError(int status, int code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    public static ApiError bad(int code, String message) {
        return new ApiError(400, code, message);
    }
}
