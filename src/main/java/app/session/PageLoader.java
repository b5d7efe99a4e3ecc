package app.session;

import app.ui.AppLog;

/** Asks the server, over the session, to stream a page of a channel's history as records. */
public class PageLoader {

    public void loadHistory(int channelId, int channelType, int start, int limit, int flags,
                            SessionManager.IntPair anchor, int offset) {
        if (!NetClient.isOnline()) {
            AppLog.logWarning(NetClient.LOG_TAG, String.format("history %d:%d not requested: offline", channelType, channelId));
            return;
        }
        final int code = MessageCodes.makeCode(channelType, MessageCodes.HISTORY_REQUEST);
        ContactInfo request = new ContactInfo(code, NetClient.getSessionRvsId());
        request.label = String.format("history %d:%d start=%d limit=%d", channelType, channelId, start, limit);
        ImageBuffer b = request.getBuffer();
        b.writeCommand(Job.CMD_RECORD);
        b.begin();
        // record header: state, count, id, code, day, flags
        b.writeInt(flags);
        b.writeInt(limit);
        b.writeInt(channelId);
        b.writeInt(code);
        b.writeInt(start);
        b.writeInt(offset);
        b.writeInt(anchor != null ? anchor.major : -1);
        b.writeInt(anchor != null ? anchor.minor : -1);
        request.owner = this;
        NetClient.getInstance().addJob(request);
    }
}
