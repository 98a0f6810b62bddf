/*
 * Converts message content between three forms: the received or outgoing XMPPMessage, the stored
 * DbMessage, and the in-memory MsgData family. The two create-from methods pick a MsgData subclass
 * by content type and let its constructor read the source. The two create-for methods go the other
 * way: they cast to the subclass named by the content type and ask it to build the wire message or
 * the row. Types with no subclass here collapse into a bare MsgData of type INCOMPATIBLE, and
 * UNDEFINED or INVALID into one of type INVALID, in all four methods.
 */
package ch.elletia.ajoy.msgdata;

import android.content.Context;

import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.xmpp.XMPPMessage;

public class MsgDataFactory {
    /**
     * Builds the in-memory form of a received message. The subclass constructors validate their
     * own fields and may switch the type to INVALID, so the result's content type can differ from
     * the incoming one; for example an IMAGE whose image length is 0 comes back as a MsgDataImage
     * of type INVALID.
     */
    public static MsgData createMsgDataFromXmppMessage(XMPPMessage xmppMessage) {
        MsgData msgData;

        // Check if this is a compatible message version
        if (xmppMessage.getExtension().getVersion() > 1) {
            msgData = new MsgData(DbMessage.ContentType.INCOMPATIBLE);
            return msgData;
        }

        DbMessage.ContentType contentType = xmppMessage.getExtension().getContentType();
        // A null content type makes this switch throw NullPointerException.
        switch (contentType) {
            case PLAIN:
                msgData = new MsgDataPlain(xmppMessage);
                break;
            case IMAGE:
                msgData = new MsgDataImage(xmppMessage);
                break;
            case AUDIO:
                msgData = new MsgDataAudio(xmppMessage);
                break;
            case VIDEO:
                msgData = new MsgDataVideo(xmppMessage);
                break;
            case PUZZLE:
                msgData = new MsgDataPuzzle(xmppMessage);
                break;
            case EVENT:
                msgData = new MsgDataEvent(xmppMessage);
                break;

            case TEXT:
            case BANNER:
            case INCOMPATIBLE:
            // Because default shares this branch, any enum constant without its own case is
            // treated as INCOMPATIBLE rather than INVALID.
            default:
                msgData = new MsgData(DbMessage.ContentType.INCOMPATIBLE);
                break;

            case UNDEFINED:
            case INVALID:
                msgData = new MsgData(DbMessage.ContentType.INVALID);
                break;
        }

        return msgData;
    }


    /**
     * Uses the same mapping but has no version check; each subclass constructor passes the row's
     * own version to its base class.
     */
    public static MsgData createMsgDataFromDbMessage(DbMessage dbMessage) {
        MsgData msgData;
        DbMessage.ContentType contentType = dbMessage.getContentType();
        switch (contentType) {
            case PLAIN:
                msgData = new MsgDataPlain(dbMessage);
                break;
            case IMAGE:
                msgData = new MsgDataImage(dbMessage);
                break;
            case AUDIO:
                msgData = new MsgDataAudio(dbMessage);
                break;
            case VIDEO:
                msgData = new MsgDataVideo(dbMessage);
                break;
            case PUZZLE:
                msgData = new MsgDataPuzzle(dbMessage);
                break;
            case EVENT:
                msgData = new MsgDataEvent(dbMessage);
                break;

            case TEXT:
            case BANNER:
            case INCOMPATIBLE:
            default:
                msgData = new MsgData(DbMessage.ContentType.INCOMPATIBLE);
                break;

            case UNDEFINED:
            case INVALID:
                msgData = new MsgData(DbMessage.ContentType.INVALID);
                break;
        }

        return msgData;
    }


    /**
     * The casts rely on the content type agreeing with the object's class: an object typed IMAGE
     * that is not a MsgDataImage throws ClassCastException here.
     */
    public static XMPPMessage createXmppMessageForMsgData(Context context, MsgData msgData) {
        XMPPMessage xmppMessage;

        DbMessage.ContentType contentType = msgData.getContentType();
        switch (contentType) {
            case PLAIN:
                MsgDataPlain msgDataPlain = (MsgDataPlain)msgData;
                xmppMessage = msgDataPlain.createXmppMessage(context);
                break;
            case IMAGE:
                MsgDataImage msgDataImage = (MsgDataImage)msgData;
                xmppMessage = msgDataImage.createXmppMessage(context);
                break;
            case AUDIO:
                MsgDataAudio msgDataAudio = (MsgDataAudio)msgData;
                xmppMessage = msgDataAudio.createXmppMessage(context);
                break;
            case VIDEO:
                MsgDataVideo msgDataVideo = (MsgDataVideo)msgData;
                xmppMessage = msgDataVideo.createXmppMessage(context);
                break;
            case PUZZLE:
                MsgDataPuzzle msgDataPuzzle = (MsgDataPuzzle)msgData;
                xmppMessage = msgDataPuzzle.createXmppMessage(context);
                break;
            case EVENT:
                MsgDataEvent msgDataEvent = (MsgDataEvent)msgData;
                xmppMessage = msgDataEvent.createXmppMessage(context);
                break;

            case TEXT:
            case BANNER:
            case INCOMPATIBLE:
            default:
                // Reassigning the parameter changes only the local reference; the caller's object
                // keeps its fields, and the message is built from a fresh bare MsgData.
                msgData = new MsgData(DbMessage.ContentType.INCOMPATIBLE);
                xmppMessage = msgData.createXmppMessage(context);
                break;

            // A subclass object that marked itself INVALID, such as an image with length 0, lands
            // here, so its own fields are not used in the message.
            case UNDEFINED:
            case INVALID:
                msgData = new MsgData(DbMessage.ContentType.INVALID);
                xmppMessage = msgData.createXmppMessage(context);
                break;
        }

        return xmppMessage;
    }


    public static DbMessage createDbMessageForMsgData(Context context, MsgData msgData, long chatId) {
        DbMessage dbMessage;

        DbMessage.ContentType contentType = msgData.getContentType();
        // Same dispatch and cast rule as createXmppMessageForMsgData. chatId is handed
        // unchanged to whichever object builds the row.
        switch (contentType) {
            case PLAIN:
                MsgDataPlain msgDataPlain = (MsgDataPlain)msgData;
                dbMessage = msgDataPlain.createDbMessage(context, chatId);
                break;
            case IMAGE:
                MsgDataImage msgDataImage = (MsgDataImage)msgData;
                dbMessage = msgDataImage.createDbMessage(context, chatId);
                break;
            case AUDIO:
                MsgDataAudio msgDataAudio = (MsgDataAudio)msgData;
                dbMessage = msgDataAudio.createDbMessage(context, chatId);
                break;
            case VIDEO:
                MsgDataVideo msgDataVideo = (MsgDataVideo)msgData;
                dbMessage = msgDataVideo.createDbMessage(context, chatId);
                break;
            case PUZZLE:
                MsgDataPuzzle msgDataPuzzle = (MsgDataPuzzle)msgData;
                dbMessage = msgDataPuzzle.createDbMessage(context, chatId);
                break;
            case EVENT:
                MsgDataEvent msgDataEvent = (MsgDataEvent)msgData;
                dbMessage = msgDataEvent.createDbMessage(context, chatId);
                break;

            case TEXT:
            case BANNER:
            case INCOMPATIBLE:
            default:
                // Fallback rows still carry chatId, but they are built from a fresh bare MsgData,
                // so any file names or payload of the passed object are not stored.
                msgData = new MsgData(DbMessage.ContentType.INCOMPATIBLE);
                dbMessage = msgData.createDbMessage(context, chatId);
                break;

            case UNDEFINED:
            case INVALID:
                msgData = new MsgData(DbMessage.ContentType.INVALID);
                dbMessage = msgData.createDbMessage(context, chatId);
                break;
        }

        return dbMessage;
    }

}
