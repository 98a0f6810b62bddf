/*
 * Holds the data every message kind shares and turns it into an XMPPMessage for the network and a
 * DbMessage for storage. Subclass constructors all pass through init, then add their own fields.
 * Their overrides of createXmppMessage and createDbMessage call the base version first, so content
 * type, version and file references are already set before they add their own data. The shown
 * subclasses mark bad data by switching contentType to INVALID, which isOutOfBandMessage then
 * checks.
 */
package ch.elletia.ajoy.msgdata;

import android.content.Context;
import android.net.Uri;

import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.DbMessage.ContentType;
import ch.elletia.ajoy.xmpp.XMPPMessage;

/**
 * Super class for dedicated message content like event, audio etc.
 *
 * Each message content is converted using its inherited class into an XmppMessage
 * (for the network connection) and a DbMessage (for the storage connection).
 */
public class MsgData {
    /**
     * Starts as the type given to the constructor, or UNDEFINED, but subclass validation may
     * replace it with INVALID.
     */
    private ContentType contentType;
    private int version;
    /**
     * Local path of the attached file; this is the value written to the DbMessage and tested by
     * isOutOfBandMessage.
     */
    private String outOfBandFileLocal;
    /**
     * Name of the file on the server; it is placed on outgoing XMPP messages only when non-null.
     */
    private String outOfBandFileServer;
    /**
     * Uri the attachment was read from; the shown subclasses set it only for locally created
     * messages.
     */
    private Uri outOfBandFileSource;
    private boolean isCompleted;
    private int packageCover;
    private boolean isReducedQuality;

    public MsgData() {
        init(ContentType.UNDEFINED, 1, null, null, null);
    }

    public MsgData(ContentType contentType) {
        init(contentType, 1, null, null, null);
    }

    public MsgData(ContentType contentType, int version) {
        init(contentType, version, null, null, null);
    }

    public MsgData(ContentType contentType, int version, String localFile, String serverFile, Uri sourceFile) {
        init(contentType, version, localFile, serverFile, sourceFile);
    }

    /**
     * Every constructor funnels through here, so the constructor chosen affects only type, version
     * and the three file references. Completion, package cover and reduced quality always start as
     * false, 0 and false.
     */
    private void init(ContentType contentType, int version, String localFile, String serverFile, Uri sourceFile) {
        this.contentType = contentType;
        this.version = version;
        outOfBandFileLocal = localFile;
        outOfBandFileServer = serverFile;
        outOfBandFileSource = sourceFile;
        isCompleted = false;
        packageCover = 0;
        isReducedQuality = false;
    }


    /**
     * The base returns null and its own createDbMessage never calls this; subclasses override it
     * with their serialized fields.
     */
    public byte[] generateContentData(){
        return null;
    }

    public XMPPMessage createXmppMessage(Context context){
        XMPPMessage xmppMessage = new XMPPMessage();
        xmppMessage.getExtension().setContentType(contentType);
        xmppMessage.getExtension().setVersion(version);
        // With no server file name, for example a message without an attachment, the out-of-band
        // element is left unset.
        if(outOfBandFileServer != null)
            xmppMessage.getExtension().setOutOfBand(outOfBandFileServer);
        return xmppMessage;
    }

    public DbMessage createDbMessage(Context context, long chatId) {
        DbMessage dbMessage = new DbMessage(chatId);
        dbMessage.setContentType(contentType);
        dbMessage.setVersion(version);
        dbMessage.setOutOfBandFile(outOfBandFileLocal);
        // Links the stored row back to this content object.
        dbMessage.setContent(this);
        return dbMessage;
    }

    /**
     * Needs a local file name and a content type that is neither INVALID nor INCOMPATIBLE. For
     * example, an audio message whose file size was 0 has no local name and is INVALID, so this
     * returns false.
     */
    public boolean isOutOfBandMessage() {
        return outOfBandFileLocal != null &&
               contentType != ContentType.INVALID &&
               contentType != ContentType.INCOMPATIBLE;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getOutOfBandFileLocal() {
        return outOfBandFileLocal;
    }

    public void setOutOfBandFileLocal(String outOfBandFileLocal) {
        this.outOfBandFileLocal = outOfBandFileLocal;
    }

    public String getOutOfBandFileServer() {
        return outOfBandFileServer;
    }

    public void setOutOfBandFileServer(String outOfBandFileServer) {
        this.outOfBandFileServer = outOfBandFileServer;
    }

    public Uri getOutOfBandFileSource() {
        return outOfBandFileSource;
    }

    public void setOutOfBandFileSource(Uri outOfBandFileSource) {
        this.outOfBandFileSource = outOfBandFileSource;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    /**
     * Read by MsgDataAudio.createDbMessage when it creates the thumbnail.
     */
    public void setIsCompleted(boolean completed) {
        isCompleted = completed;
    }


    public int getPackageCover() {
        return packageCover;
    }

    /**
     * Read by MsgDataEvent.createDbMessage when it creates the thumbnail.
     */
    public void setPackageCover(int packageCover) {
        this.packageCover = packageCover;
    }

    public boolean isReducedQuality() {
        return isReducedQuality;
    }

    public void setIsReducedQuality(boolean isReducedQuality) {
        this.isReducedQuality = isReducedQuality;
    }
}
