/*
 * Holds a video message as a file size plus out-of-band file names. It converts from a picked
 * local file, a received XMPP message or a stored row into an outgoing message or a row, just as
 * the image type does, but it reads and writes the video element of the XMPP extension. The row
 * stores the local file name directly, and the server name, package cover and length in a
 * serialized dictionary. A length of 0 after any constructor makes the content type INVALID.
 */
package ch.elletia.ajoy.msgdata;

import android.content.Context;
import android.net.Uri;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.storage.ContentSerializer;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.utilities.StorageHelper;
import ch.elletia.ajoy.xmpp.XMPPMessage;

import java.util.HashMap;

public class MsgDataVideo extends MsgData {

    private long length;

    public MsgDataVideo(Context context, Uri fileUri) {
        super(DbMessage.ContentType.VIDEO);

        this.length = StorageHelper.getFileSize(context, fileUri);
        // With size 0 no file names are set, and the validation below marks the message INVALID.
        if (this.length > 0) {
            setOutOfBandFileSource(fileUri);
            setOutOfBandFileLocal(StorageHelper.createLocalOutOfBandFileName(context, fileUri));
            setOutOfBandFileServer(StorageHelper.createServerOutOfBandFileName(context, fileUri));
        }

        validateVideoData();
    }

    public MsgDataVideo(XMPPMessage xmppMessage) {
        super(DbMessage.ContentType.VIDEO, xmppMessage.getExtension().getVersion());
        String outOfBandFileServer = xmppMessage.getExtension().getOutOfBand();
        setOutOfBandFileServer(outOfBandFileServer);
        setOutOfBandFileLocal(StorageHelper.createLocalOutOfBandFileName(outOfBandFileServer));

        if (xmppMessage.getExtension().getOptions().getPackageCover() != 0) {
            setPackageCover(xmppMessage.getExtension().getOptions().getPackageCover());
        }

        this.length = xmppMessage.getExtension().getVideo().getLength();

        validateVideoData();
    }

    public MsgDataVideo(DbMessage dbMessage) {
        super(DbMessage.ContentType.VIDEO, dbMessage.getVersion());
        setOutOfBandFileLocal(dbMessage.getOutOfBandFile());

        // Missing data, or data that fails to deserialize, leaves length at 0 and makes the
        // message INVALID; absent keys read as 0.
        byte data[] = dbMessage.getContentData();
        if (data != null) {
            ContentSerializer cs = ContentSerializer.getInstance();
            HashMap<String, Object> dict = cs.deserialize(data);
            if (dict != null) {
                setOutOfBandFileServer((String) dict.get("outOfBandFileServer"));

                Integer i = (Integer) dict.get("packageCover");
                int packageCover = i != null ? i : 0;
                setPackageCover(packageCover);

                Long l = (Long) dict.get("length");
                this.length = l != null ? l : 0;
            }
        }

        validateVideoData();
    }

    @Override
    public XMPPMessage createXmppMessage(Context context) {
        XMPPMessage xmppMessage = super.createXmppMessage(context);

        // Fill in content specific data
        String body = context.getString(R.string.placeholder_video);
        xmppMessage.getBase().setBody(body);
        // The cover is sent only when it is nonzero. generateContentData also omits a zero cover,
        // and the DbMessage constructor reads a missing cover back as 0.
        if (getPackageCover() != 0) {
            xmppMessage.getExtension().getOptions().setPackageCover(getPackageCover());
        }
        xmppMessage.getExtension().getVideo().setLength(this.length);

        return xmppMessage;
    }

    @Override
    public DbMessage createDbMessage(Context context, long chatId) {
        DbMessage dbMessage = super.createDbMessage(context, chatId);

        dbMessage.setContentData(generateContentData());

        // The thumbnail uses the package cover, the same input the image type passes.
        dbMessage.createThumbnailData(context, getPackageCover());

        return dbMessage;
    }

    @Override
    public byte[] generateContentData() {
        HashMap<String, Object> dict = new HashMap<>();
        dict.put("outOfBandFileServer", getOutOfBandFileServer());
        if (getPackageCover() != 0) {
            dict.put("packageCover", getPackageCover());
        }
        // this.length autoboxes to Long, matching the Long cast when the row is read back.
        dict.put("length", this.length);

        ContentSerializer cs = ContentSerializer.getInstance();
        byte data[] = cs.serialize(dict);

        return data;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    private void validateVideoData() {
        if (this.length == 0) {
            setContentType(DbMessage.ContentType.INVALID);
        }
    }
}
