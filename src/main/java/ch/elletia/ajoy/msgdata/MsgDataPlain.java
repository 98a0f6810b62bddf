/*
 * Holds a plain-text message. The text travels as the XMPP body and is stored in the row's text
 * column, so no serialized content data is written. Null or empty text makes the content type
 * INVALID.
 */
package ch.elletia.ajoy.msgdata;

import android.content.Context;

import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.xmpp.XMPPMessage;

public class MsgDataPlain extends MsgData {

    private String text;


    public MsgDataPlain(String text) {
        super(DbMessage.ContentType.PLAIN);

        this.text = text;

        validatePlainData();
    }


    public MsgDataPlain(XMPPMessage xmppMessage) {
        super(DbMessage.ContentType.PLAIN, xmppMessage.getExtension().getVersion());
        this.text = xmppMessage.getBase().getBody();

        validatePlainData();
    }


    public MsgDataPlain(DbMessage dbMessage) {
        super(DbMessage.ContentType.PLAIN, dbMessage.getVersion());

        this.text = dbMessage.getText();

        validatePlainData();
    }


    @Override
    public XMPPMessage createXmppMessage(Context context) {
        XMPPMessage xmppMessage = super.createXmppMessage(context);

        // Fill in content specific data
        xmppMessage.getBase().setBody(this.text);

        return xmppMessage;
    }


    @Override
    public DbMessage createDbMessage(Context context, long chatId) {
        DbMessage dbMessage = super.createDbMessage(context, chatId);

        dbMessage.setText(this.text);

        // No data to be encoded for plain text as DB stores it anyway

        return dbMessage;
    }


    public String getText() {
        return text;
    }


    public void setText(String text) {
        this.text = text;
    }


    /**
     * This runs only at the end of each constructor; setText does not re-run it, so text set to
     * empty later leaves the content type unchanged.
     */
    private void validatePlainData() {
        if (    this.text == null ||
                this.text.length() == 0
        ) {
            setContentType(DbMessage.ContentType.INVALID);
        }
    }
}
