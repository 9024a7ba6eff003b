// Replacement of the SDK session callback interface.
package smile.cti.client;

import java.util.List;

/**
 * Events of one session, registered with SessionInfo.addSessionEventListener.
 */
public interface SessionEventListener {

    /** A new message (typing indicators are type 14). It is already in sessionInfo.getMessages(). */
    void messageReceived(SessionInfo sessionInfo, MessageInfo messageInfo);

    /** A message changed (status, content, code). */
    void messageUpdated(SessionInfo sessionInfo, MessageInfo messageInfo);

    /** A message was deleted; it is no longer in sessionInfo.getMessages(). */
    void messageRemoved(SessionInfo sessionInfo, MessageInfo messageInfo);

    /** A page asked for by loadPreviousMessages/findMessages arrived. */
    void messagesLoaded(SessionInfo sessionInfo, List<MessageInfo> messages);

    /** Session data changed (name, parties, admins, status, conference); event is a change code. */
    void sessionUpdated(SessionInfo sessionInfo, int event);

    /** The session avatar changed or its file was downloaded. */
    void sessionImageChanged(SessionInfo sessionInfo);

    /** A file of this session finished downloading. */
    void fileLoaded(SessionInfo sessionInfo, FileInfo fileInfo);
}
