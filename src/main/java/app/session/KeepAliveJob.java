package app.session;

import java.io.IOException;

/** Keep-alive exchange: 0x20 + int. Answers a probe of the server (echoing its int), or sends one and waits for the echo. */
public class KeepAliveJob extends Job {

    private final boolean answer;

    public KeepAliveJob(boolean answerServer) {
        this.answer = answerServer;
    }

    @Override
    public void execute(NetClient client) throws NetException, IOException {
        if (answer) {
            int stamp = client.getReader().readInt();
            NetClient.updateServerTime(stamp);
            client.getWriter().writeByte(CMD_KEEP_ALIVE);
            client.getWriter().writeInt(stamp);
            client.getWriter().flush();
        } else {
            int stamp = NetClient.getSessionSeconds();
            client.getWriter().writeByte(CMD_KEEP_ALIVE);
            client.getWriter().writeInt(stamp);
            client.getWriter().flush();
            byte reply = client.getReader().readByte(0);
            if (checkCommand(client, reply, CMD_KEEP_ALIVE)) {
                if (client.getReader().readInt() != stamp) {
                    errorCode = MessageCodes.ERR_BAD_FRAME;
                }
            }
        }
    }
}
