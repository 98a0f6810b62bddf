/*
 * Holds a puzzle message: a file's size and out-of-band names plus a grid size and an order array,
 * converted from a picked file, a received XMPP message or a stored row into an outgoing message
 * or a row. The completion flag lives only in the row's serialized dictionary; the XMPP form
 * neither reads nor writes it. Each constructor ends with validatePuzzleData, which sets INVALID
 * when length or grid is 0 or order is null.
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

public class MsgDataPuzzle extends MsgData {

    private long length;
    private int grid;
    private int[] order;


    public MsgDataPuzzle(Context context, Uri fileUri, int gridSize, int[] order) {
        super(DbMessage.ContentType.PUZZLE);

        this.length = StorageHelper.getFileSize(context, fileUri);
        if (this.length > 0) {
            setOutOfBandFileSource(fileUri);
            setOutOfBandFileLocal(StorageHelper.createLocalOutOfBandFileName(context, fileUri));
            setOutOfBandFileServer(StorageHelper.createServerOutOfBandFileName(context, fileUri));
        }

        this.grid = gridSize;
        // The order array is kept by reference, so later changes by the caller show up in this
        // message.
        this.order = order;

        validatePuzzleData();
    }


    public MsgDataPuzzle(XMPPMessage xmppMessage) {
        super(DbMessage.ContentType.PUZZLE, xmppMessage.getExtension().getVersion());
        String outOfBandFileServer = xmppMessage.getExtension().getOutOfBand();
        setOutOfBandFileServer(outOfBandFileServer);
        setOutOfBandFileLocal(StorageHelper.createLocalOutOfBandFileName(outOfBandFileServer));

        this.length = xmppMessage.getExtension().getPuzzle().getLength();
        this.grid = xmppMessage.getExtension().getPuzzle().getGrid();
        this.order = xmppMessage.getExtension().getPuzzle().getOrder();

        validatePuzzleData();

    }


    public MsgDataPuzzle(DbMessage dbMessage) {
        super(DbMessage.ContentType.PUZZLE, dbMessage.getVersion());
        setOutOfBandFileLocal(dbMessage.getOutOfBandFile());

        byte data[] = dbMessage.getContentData();
        if (data != null) {
            ContentSerializer cs = ContentSerializer.getInstance();
            HashMap<String, Object> dict = cs.deserialize(data);
            if (dict != null) {
                setOutOfBandFileServer((String) dict.get("outOfBandFileServer"));

                // Missing keys fall back to false, 0 or an empty order array. The empty array is
                // not null, so a row stored without order still passes validation when length and
                // grid are nonzero; for example grid 3 and length 500 with no order keep the type
                // PUZZLE, with an order of length 0.
                Boolean b = (Boolean) dict.get("isCompleted");
                boolean isCompleted = b != null && b;
                setIsCompleted(isCompleted);

                Long l = (Long) dict.get("length");
                this.length = l != null ? l : 0;

                Integer i = (Integer) dict.get("grid");
                this.grid = i != null ? i : 0;

                int[] a = (int[]) dict.get("order");
                this.order = a == null ? new int[0] : a;
            }
        }

        validatePuzzleData();

    }


    @Override
    public XMPPMessage createXmppMessage(Context context) {
        XMPPMessage xmppMessage = super.createXmppMessage(context);

        // Fill in content specific data
        String body = context.getString(R.string.placeholder_puzzle);
        xmppMessage.getBase().setBody(body);
        xmppMessage.getExtension().getPuzzle().setLength(this.length);
        xmppMessage.getExtension().getPuzzle().setGrid(this.grid);
        xmppMessage.getExtension().getPuzzle().setOrder(this.order);

        return xmppMessage;
    }


    @Override
    public DbMessage createDbMessage(Context context, long chatId) {
        DbMessage dbMessage = super.createDbMessage(context, chatId);

        dbMessage.setContentData(generateContentData());

        // The thumbnail is built from the completion flag here, while the image and video types
        // pass their package cover.
        dbMessage.createThumbnailData(context, isCompleted());

        return dbMessage;
    }


    @Override
    public byte[] generateContentData() {
        HashMap<String, Object> dict = new HashMap<>();
        dict.put("outOfBandFileServer", getOutOfBandFileServer());
        dict.put("isCompleted", isCompleted());
        dict.put("length", this.length);
        // grid and length autobox to Integer and Long, matching the casts in the DbMessage
        // constructor.
        dict.put("grid", this.grid);
        // A null order is left out of the dictionary; the DbMessage constructor then substitutes
        // an empty array.
        if (this.order != null) {
            dict.put("order", this.order);
        }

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

    public int getGrid() {
        return grid;
    }

    public void setGrid(int grid) {
        this.grid = grid;
    }

    public int[] getOrder() {
        return order;
    }

    public void setOrder(int[] order) {
        this.order = order;
    }


    private void validatePuzzleData() {
        if (    this.length == 0 ||
                this.grid == 0 ||
                this.order == null
        ) {
            setContentType(DbMessage.ContentType.INVALID);
        }
    }
}
