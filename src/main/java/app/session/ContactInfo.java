package app.session;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** A user command sent over the session: presence (1), typing (10), contact changes, or a record built in getBuffer(). */
public class ContactInfo extends BaseJob {

    /** What a user-info command carries. */
    public static class Params {
        public int userId = 0;
        public int type = 0;
        public String text = null;
        public byte[] data = null;
    }

    public Params params = new Params();
    public String label = "";
    public int noteId = 0;

    public ContactInfo() {
    }

    public ContactInfo(int code, int ownerId) {
        super(code, ownerId);
    }

    /** A user-info command with a text value (presence: type 1, the status string). */
    public void setup(int userId, int type, String text) {
        params.userId = userId;
        params.type = type;
        params.text = text;
        params.data = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    /** A user-info command with raw bytes (typing: type 10). */
    public void fill(int userId, int type, byte[] data) {
        params.userId = userId;
        params.type = type;
        params.text = null;
        params.data = data == null ? new byte[0] : data;
    }

    public ImageBuffer getBuffer() {
        return buffer;
    }

    @Override
    public void execute(NetClient client) throws NetException, IOException, InterruptedException {
        if (params.type != 0) {
            buffer.writeCommand(CMD_USER_INFO);
            buffer.writeInt(params.userId);
            buffer.writeInt(params.type);
            buffer.writeInt(params.data.length);
            buffer.putBytes(params.data);
        }
        super.execute(client);
    }

    @Override
    public String toString() {
        return String.format("ContactInfo{type=%d,user=%d,label=%s,err=%d}", params.type, params.userId, label, errorCode);
    }
}
