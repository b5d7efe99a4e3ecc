package app.session;

import java.io.IOException;
import java.util.HashMap;

/** A job that sends the frame held in its buffer (a record by default) and waits for the server's answer (0x05 + int). */
public class BaseJob extends Job {

    /** record code (MessageCodes) the job is about */
    protected int code = 0;
    /** payload format; the kind unless set otherwise */
    protected int format = 0;

    public BaseJob() {
    }

    public BaseJob(int code, int ownerId) {
        this.code = code;
        this.ownerId = ownerId;
        this.format = MessageCodes.typeOf(code);
    }

    public int getCode() {
        return code;
    }

    public int getKind() {
        return MessageCodes.typeOf(code);
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    /** Describes the job for logs and reports. */
    public void addParams(HashMap<String, String> params) {
        params.put("job", getClass().getSimpleName());
        params.put("job_kind", String.valueOf(getKind()));
        params.put("job_code", String.valueOf(code));
        params.put("job_owner", String.valueOf(ownerId));
        params.put("job_attempts", String.valueOf(attempts));
        params.put("job_error", String.valueOf(errorCode));
    }

    protected String describe() {
        HashMap<String, String> params = new HashMap<String, String>();
        addParams(params);
        return params.toString();
    }

    @Override
    public void execute(NetClient client) throws NetException, IOException, InterruptedException {
        super.execute(client);
        if (buffer.getType() == 0) {
            buffer.setType(CMD_RECORD);
        }
        client.getWriter().sendBuffer(buffer, describe());
        client.getWriter().flush();
        attempts++;
        byte reply = client.getReader().readByte(0);
        if (checkCommand(client, reply, CMD_ACK)) {
            result = client.getReader().readInt();
            errorCode = result;
            status = result;
        } else if (errorCode == MessageCodes.ERR_UNEXPECTED_COMMAND) {
            throw new JobException(errorCode, "no answer to " + describe());
        }
    }
}
