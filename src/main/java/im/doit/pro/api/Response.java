/*
 * Holds an HTTP status and body. Each predicate compares the code to a single status. A Response
 * made with the empty constructor has code 0, which matches none of them.
 */
package im.doit.pro.api;

/**
 * An HTTP status code with the body the server sent.
 */
public class Response {

    public int code;

    public String body;

    public Response() {
    }

    public Response(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public boolean isSucces() {
        return code == 200;
    }

    public boolean isError() {
        return code == 400;
    }

    public boolean isUnauthorized() {
        return code == 401;
    }

    public boolean isConflict() {
        return code == 409;
    }

    public boolean isVersionTooOld() {
        return code == 426;
    }
}
