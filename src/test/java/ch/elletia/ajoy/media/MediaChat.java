/*
 * Sets up a private chat for the media tests. The app's user is registered, its service connected,
 * and a MessageListActivity opened on a chat with a contact whose number is a second user
 * connected as another phone. The helpers drive screens started for a result in a fixed order:
 * open() peeks at the started intent and builds that screen, and answer() or finish() later
 * removes the intent and delivers the result. The other phone uploads a file before sending the
 * message that names it. It collects the app's messages in a queue, and receive() downloads and
 * erases their files. The polling helpers wait up to 20 s for the database, the list rows or the
 * main looper's clock.
 */
package ch.elletia.ajoy.media;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ListView;


import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ch.elletia.ajoy.MessageListActivity;
import ch.elletia.ajoy.creator.WrappingGalleryActivity;
import ch.elletia.ajoy.R;
import ch.elletia.ajoy.TestHost;
import ch.elletia.ajoy.http.FileDownload;
import ch.elletia.ajoy.http.FileErase;
import ch.elletia.ajoy.http.FileUpload;
import ch.elletia.ajoy.msgdata.MsgData;
import ch.elletia.ajoy.msgdata.MsgDataFactory;
import ch.elletia.ajoy.storage.DbChat;
import ch.elletia.ajoy.storage.DbContact;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.DbNumber;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.xmpp.XMPPMessage;
import ch.elletia.ajoy.xmpp.extension.AJoyMessageExtension;
import ch.elletia.ajoy.xmpp.service.XmppService;

import static ch.elletia.ajoy.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A private chat of a registered user with another phone, open in MessageListActivity, for the
 * media tests: the host's part (picked files, sounds, screens started for a result) and the other
 * phone, which uploads and downloads through the backend stand-in as the app does.
 */
public final class MediaChat
{
    /** Where the backend stand-in keeps the uploaded files. */
    public static final File UPLOADS = new File(TestHost.SERVERS, "uploads");

    /**
     * Every helper reads the app's state through this storage.
     */
    public final DbStorage db = new DbStorage(app());
    public final long chatId;
    private final String me;
    private final XmppService service;
    private final XMPPTCPConnection other;
    /**
     * Filled by Smack's listener thread and drained by receive() on the test thread, hence a
     * blocking, thread-safe queue.
     */
    private final BlockingQueue<XMPPMessage> received = new LinkedBlockingQueue<>();
    private final ActivityController<MessageListActivity> controller;

    public MediaChat() throws Exception
    {
        // The registration comes first, then phone() prepares the device before the service is
        // bound and connected.
        me = TestHost.register();
        String buddy = TestHost.newUser();
        phone();
        service = TestHost.bindService();
        assertTrue(service.connect(true));
        other = TestHost.otherPhone(buddy);
        // Only stanzas that carry the app's message extension are queued, so other traffic does
        // not show up as a received message.
        other.addAsyncStanzaListener(stanza -> received.add(new XMPPMessage((Message) stanza)),
                new StanzaExtensionFilter(AJoyMessageExtension.ELEMENT, AJoyMessageExtension.NAMESPACE));

        // The contact with its chat, as the contact list leaves them
        DbContact contact = new DbContact("Buddy");
        // The insert gives the contact its id, which the number and the chat below refer to.
        db.insertContact(contact);
        DbNumber number = new DbNumber(contact.getContactId(), "mobile", "+" + buddy);
        db.insertNumber(number);
        // Linking the number as the contact's jabber number makes it the address the chat sends
        // to.
        contact.setJabberNumId(number.getNumberId());
        db.updateContact(contact);
        DbChat chat = new DbChat();
        chat.setContactId(contact.getContactId());
        db.insertChat(chat);
        chatId = chat.getChatId();
        // The extras are the ones the chat screen reads: chat id, name, number and jabber number
        // id.
        controller = Robolectric.buildActivity(MessageListActivity.class, new Intent(app(), MessageListActivity.class)
                .putExtra("ChatId", chatId).putExtra("Name", "Buddy").putExtra("Number", "+" + buddy)
                .putExtra("JabberNumId", number.getNumberId())).setup();
        TestHost.idleUntil(() -> true, 0);
    }

    /**
     * The phone's part: storage mounted, on Wi-Fi, the app's permissions granted, and every sound
     * of the app plays for 100 ms.
     */
    public static void phone() throws Exception
    {
        // Each setting goes through a Robolectric shadow of the application or system service, not
        // through the app's own code.
        TestHost.forgetFolders();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The Wi-Fi capabilities are attached to the active network, the one the app looks up.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // MediaInfo takes a duration and a preparation delay, so every source plays for 100 ms and
        // is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    public MessageListActivity chat()
    {
        return controller.get();
    }

    public void close() throws Exception
    {
        TestHost.reset();
    }

    /** Taps attach and the entry of the content dialog at the position. */
    public void attach(int position)
    {
        chat().findViewById(R.id.imageButtonMsgBarAttach).performClick();
        TestHost.idleUntil(() -> true, 0);
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridViewDialogContent);
        // The position doubles as the item id, because the dialog grid's items are clicked by
        // place.
        grid.performItemClick(grid.getChildAt(position), position, position);
        TestHost.idleUntil(() -> true, 0);
    }

    /** The screen the activity started for a result, started as Android would. */
    public <T extends Activity> T open(Activity from, Class<T> cls)
    {
        // The intent is only peeked here, so it stays queued for answer() to remove when the
        // result is delivered.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The screen is built from the very intent the caller sent, so it sees the same extras.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        TestHost.idleUntil(() -> true, 0);
        return activity;
    }

    /** Hands the result of the screen last started by "from" back to it. */
    public void answer(Activity from, int resultCode, Intent data)
    {
        // Removes the next started-for-result intent and delivers the result as if that screen had
        // returned.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, resultCode, data);
        TestHost.idleUntil(() -> true, 0);
    }

    /** Hands the result the finished screen set back to the one that started it. */
    public void finish(Activity from, Activity screen)
    {
        // The screen must have called finish() itself; its result code and intent are then relayed
        // to the caller.
        assertTrue(screen.isFinishing());
        answer(from, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Taps the creator's wrapping button and picks the wrapping at the position; returns its id. */
    public int wrap(Activity creator, int button, int position)
    {
        creator.findViewById(button).performClick();
        WrappingGalleryActivity wrappings = open(creator, WrappingGalleryActivity.class);
        GridView grid = wrappings.findViewById(R.id.gridViewWrappingGallery);
        grid.performItemClick(grid.getChildAt(position), position, position);
        // The id is read before finish() hands the result on; the value is 0 if the gallery set no
        // WrappingId.
        int wrapping = shadowOf(wrappings).getResultIntent().getIntExtra("WrappingId", 0);
        finish(creator, wrappings);
        return wrapping;
    }

    /** The user is back in the chat: it binds the service again and sends what the creator made. */
    public void backToChat()
    {
        controller.pause().stop().restart().resume();
        TestHost.idleUntil(() -> true, 0);
    }

    /** The last message of the chat once it is of the type and has the status. */
    public DbMessage last(DbMessage.ContentType type, DbMessage.Status status)
    {
        DbMessage[] message = new DbMessage[1];
        // A chat whose last message id is still 0 has no message yet, so the message lookup is
        // skipped until one exists. The array keeps the match for the return value.
        TestHost.idleUntil(() -> (db.getChat(chatId).getLastMsgId() > 0)
                && ((message[0] = db.getMessage(db.getChat(chatId).getLastMsgId())).getContentType() == type)
                && (message[0].getStatus() == status), 20000);
        return message[0];
    }

    /** The chat row of the message, once the list shows it in its present state. */
    public View row(DbMessage message)
    {
        TestHost.idleUntil(() -> findRow(message) != null, 20000);
        // The lambda's result is not kept, so the row is looked up once more after the wait.
        View row = findRow(message);
        assertNotNull(row);
        return row;
    }

    private View findRow(DbMessage message)
    {
        ListView list = chat().findViewById(android.R.id.list);
        Cursor cursor = ((CursorAdapter) list.getAdapter()).getCursor();
        // The loop skips nothing when the adapter has no cursor yet and stops at the first
        // position past the end.
        for (int i = 0; (cursor != null) && cursor.moveToPosition(i); i++)
        {
            // A row with the message's id but a different status or content data means the list
            // has not yet reloaded the message, so no row is returned yet.
            if ((cursor.getLong(cursor.getColumnIndex("_id")) == message.getMsgId())
                    && ((cursor.getInt(cursor.getColumnIndex("status")) != message.getStatus().getValue())
                    || !Arrays.equals(cursor.getBlob(cursor.getColumnIndex("content_data")), message.getContentData())))
            {
                return null;
            }
        }
        for (int i = 0; i < list.getChildCount(); i++)
        {
            // Only rows on screen are children, so a message scrolled out of view is never found.
            if (Long.valueOf(message.getMsgId()).equals(list.getChildAt(i).getTag(R.id.tag_message_id)))
            {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The message the other phone got; it downloads the file into "into" and erases it on the server. */
    public XMPPMessage receive(File into) throws Exception
    {
        // poll returns null after 20 s without a message, which the next assertion turns into a
        // failure.
        XMPPMessage message = received.poll(20, TimeUnit.SECONDS);
        assertNotNull(message);
        String name = message.getExtension().getOutOfBand();
        // The file must have reached the upload folder under the name the message gives, before it
        // is fetched.
        assertTrue(name, new File(UPLOADS, name).isFile());
        assertTrue(FileDownload.download(name, into.getPath()));
        // Erasing after the download leaves no file on the server, as the app's flow expects of a
        // receiver.
        assertTrue(FileErase.erase(name));
        return message;
    }

    /** The other phone sends the media in the file, built and uploaded as the app does. */
    public void send(MsgData data) throws Exception
    {
        // Uploading first ensures the file is on the server before the message that points to it
        // can arrive.
        assertTrue(FileUpload.upload(data.getOutOfBandFileSource().getPath(), data.getOutOfBandFileServer(), 0));
        XMPPMessage message = MsgDataFactory.createXmppMessageForMsgData(app(), data);
        // The message goes to the bare address of the app's user on the service's domain.
        message.getBase().setTo(JidCreate.from(me + "@" + XmppService.XMPP_DOMAIN));
        other.sendStanza(message.getBase());
    }

    /** Runs the main looper's clock on with the real one, until the condition holds. */
    public static void play(BooleanSupplier condition)
    {
        TestHost.idleUntil(() ->
        {
            // Each check advances the main looper by 50 ms of simulated time, so delayed work such
            // as playback moves on roughly with real time.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        }, 20000);
    }

    /** A small real JPEG, as a camera or the gallery leaves it. */
    public static File jpeg(String name) throws Exception
    {
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 120; x++)
        {
            for (int y = 0; y < 90; y++)
            {
                // Red is 2x, green is ((x ^ y) * 5) mod 256 and blue is 2y, so the colours vary in
                // both directions; pixel (10, 3) gives red 20, green 45 (10 ^ 3 = 9), blue 6.
                bitmap.setPixel(x, y, 0xff000000 | (x * 2 << 16) | ((x ^ y) * 5 % 256 << 8) | (y * 2));
            }
        }
        File file = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // Quality 100 at 120×90 pixels gives a small file in the app's cache dir.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** A test resource as a file of the phone. */
    public static File resource(String name) throws Exception
    {
        File file = new File(app().getCacheDir(), name);
        // The leading slash makes the name relative to the classpath root; an existing copy in the
        // cache is replaced.
        try (InputStream in = MediaChat.class.getResourceAsStream("/" + name))
        {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    public static Uri uri(File file)
    {
        return Uri.fromFile(file);
    }
}
