package app.session;

import java.io.IOException;

/** Failure of the server session: carries the numeric error code the client reports (see MessageCodes). */
public class NetException extends IOException {

    public final int errorCode;

    public NetException(int errorCode, String message) {
        super(String.format("%s (code=%d)", message, errorCode));
        this.errorCode = errorCode;
    }
}
