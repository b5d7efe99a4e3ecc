package app.session;

/** Failure of one queued job (as opposed to the whole session); still a NetException for the net thread. */
public class JobException extends NetException {

    public JobException(int errorCode, String message) {
        super(errorCode, message);
    }
}
