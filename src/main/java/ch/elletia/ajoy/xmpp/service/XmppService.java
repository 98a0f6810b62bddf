/*
 * Runs a bound Android service that owns a single Smack XMPP TCP connection and carries all chat
 * traffic of the app through it. Clients bind, take the instance from the binder and call connect,
 * send, download, vCard and roster methods directly; inbound stanzas arrive on a collector thread
 * and on Smack async listeners, each taking the shared SYNC_RECEIVE lock before writing to
 * DbStorage. Outgoing messages are stored first and then sent, either inline or as an uploaded
 * out-of-band file; group messages go out as one copy per occupant and are tracked per recipient
 * in send-status rows. Delivery receipts and error stanzas are matched back to stored messages,
 * because every stanza id is the decimal message id. Binding drives presence and lifetime: a
 * rebind announces available, and an unbind schedules unavailable after 0.5 s and a teardown after
 * 30 s. The teardown waits while m_cntSending or m_isReceiving shows work in progress.
 */
package ch.elletia.ajoy.xmpp.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.common.ScreenOnOffReceiver;
import ch.elletia.ajoy.fcm.FcmMessagingService;
import ch.elletia.ajoy.http.FileDownload;
import ch.elletia.ajoy.http.FileErase;
import ch.elletia.ajoy.http.FileUpload;
import ch.elletia.ajoy.msgdata.MsgData;
import ch.elletia.ajoy.msgdata.MsgDataEvent;
import ch.elletia.ajoy.msgdata.MsgDataEvent.EventType;
import ch.elletia.ajoy.msgdata.MsgDataFactory;
import ch.elletia.ajoy.msgdata.MsgDataImage;
import ch.elletia.ajoy.msgdata.MsgDataPuzzle;
import ch.elletia.ajoy.msgdata.MsgDataVideo;
import ch.elletia.ajoy.storage.BuddyStatus;
import ch.elletia.ajoy.storage.BuddyStatus.UserStatus;
import ch.elletia.ajoy.storage.DbChat;
import ch.elletia.ajoy.storage.DbContact;
import ch.elletia.ajoy.storage.DbGroup;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.DbMessage.ContentType;
import ch.elletia.ajoy.storage.DbMessage.Status;
import ch.elletia.ajoy.storage.DbNumber;
import ch.elletia.ajoy.storage.DbOccupant;
import ch.elletia.ajoy.storage.DbSendStatus;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.storage.RosterStorage;
import ch.elletia.ajoy.storage.UserDictionary;
import ch.elletia.ajoy.storage.avatar.AvatarCache;
import ch.elletia.ajoy.test.TestReceive;
import ch.elletia.ajoy.utilities.BitmapHelper;
import ch.elletia.ajoy.utilities.CommandManager;
import ch.elletia.ajoy.utilities.CommandManager.Command;
import ch.elletia.ajoy.utilities.SoundHelper;
import ch.elletia.ajoy.utilities.StorageHelper;
import ch.elletia.ajoy.xmpp.XMPPMessage;
import ch.elletia.ajoy.xmpp.extension.AvatarPresenceExtension;
import ch.elletia.ajoy.xmpp.provider.AJoyMessageProvider;
import ch.elletia.ajoy.xmpp.provider.AvatarPresenceParser;
import ch.elletia.ajoy.xmpp.provider.VCardProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Type;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.Roster.SubscriptionMode;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.packet.RosterPacket.ItemType;
import org.jivesoftware.smack.sm.StreamManagementException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.caps.EntityCapsManager;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.delay.provider.DelayInformationProvider;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager.AutoReceiptMode;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;

/**
 * Xmpp background service
 */
public class XmppService extends Service 
{
	/**
	 * XMPP_SERVER is the host the TCP socket opens, XMPP_DOMAIN is the XMPP domain handed to the
	 * configuration, and XMPP_SERVICE is appended after "@" to every user name to form the JIDs
	 * used for sending.
	 */
	public static final String XMPP_SERVER = "xmpp.chat-service.example";
	public static final String XMPP_SERVICE = "chat-service.example";
	public static final String XMPP_DOMAIN = "chat-service.example";
	/**
	 * Port handed to the connection builder; connect always uses this fixed value.
	 */
	public static final int XMPP_PORT = 5223;
	/**
	 * Resource set on every login, so all sessions of this app share the same resource part.
	 */
	public static final String XMPP_RESOURCE = "Android";
	
	/**
	 * Used twice: as the handler delay between failed connect attempts in milliseconds, and
	 * divided by 1000 (10000 / 1000 = 10) as Smack's fixed reconnection delay in seconds.
	 */
	private static final int RECONNECT_TIME = 10000;		// 10 sec  
	/**
	 * Delay after the last client unbinds before the unavailable presence is sent; a rebind within
	 * this window cancels it.
	 */
	private static final int OFFLINE_TIME = 500;			// 0.5 sec
	/**
	 * Delay after an unbind before tearDown starts; a rebind within this window removes the
	 * pending runnable.
	 */
	private static final int SHUTDOWN_TIME = 30000;			// 30 sec
	/**
	 * Timeout in milliseconds of the partial wakelock taken when the screen goes off, so the lock
	 * releases itself after 60 s.
	 */
	private static final int MAX_BGND_TIME = 60000;			// 60 sec
	
	/**
	 * Widths above which copyReducedQualityFile subsamples an image; an image counts as portrait
	 * only when its height is strictly greater than its width.
	 */
	private static final int MAX_IMAGE_WIDTH_PORTRAIT = 2400;
	private static final int MAX_IMAGE_WIDTH_LANDSCAPE = 3200;
	
	/**
	 * Returns the byte limit for an out-of-band file: IMAGE 8 * 1024 * 1024 = 8,388,608, VIDEO
	 * 52,428,800, and 1,048,576 for every other type, including PUZZLE. checkOutOfBandData uses it
	 * as an exclusive upper bound, and storeOutOfBandFile uses it as the target size when
	 * downscaling puzzles.
	 */
	public static long getOutOfBandLimit(ContentType type)
	{
		if (type == ContentType.IMAGE)
			return 8L * 1024 * 1024;		// 8MB
			
		else if (type == ContentType.VIDEO)
			return 50L * 1024 * 1024;		// 50 MB
		
		else
			return 1L * 1024 * 1024;		// 1 MB
	}
	
	/**
	 * Outcome of a send: FATAL_ERROR covers no connection and any database, JID or stanza failure;
	 * DATA_INVALID means checkOutOfBandData rejected the size; UPLOAD_FAILED means the file upload
	 * failed; NOT_UPDATED means the message went out but its final status could not be written.
	 */
	public enum SendResult
	{
		SUCCESS,
		FATAL_ERROR,
		DATA_INVALID,
		UPLOAD_FAILED,
		NOT_UPDATED
	}
	
	// Broadcasting
	public static final String ACTION_CONNECTION_CHANGED = "ConnectionChanged";
	/**
	 * Key of the boolean extra carried by the ACTION_CONNECTION_CHANGED local broadcast; it holds
	 * m_isConnected at the moment of sending.
	 */
	public static final String DATA_CONNECTED = "Connected";
	
	private static final String LOG_TAG = "XmppService";
	
	/**
	 * Returned from every onBind; callers reach this instance through it, so the public methods
	 * run on the caller's thread rather than on a service thread.
	 */
	private final IBinder m_binder = new XmppServiceBinder();
	
	/**
	 * Screen on/off receiver registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver m_OnOffReceiver = null;
	/**
	 * Created at most once by onStartCommand when the screen goes off; only onDestroy sets it back
	 * to null, so later screen-off starts do not acquire it again.
	 */
	private PowerManager.WakeLock m_wakeLock = null;
	
	/**
	 * Null until connect builds it; disconnect, shutDown, onDestroy, onTaskRemoved and a stream
	 * management error set it back to null. The next connect then builds a new connection with new
	 * listeners, and the old message listener thread ends because it compares this field with its
	 * own captured connection.
	 */
	private XMPPTCPConnection m_connection = null;
	/**
	 * Parses avatar presences for the current connection and user; recreated together with each
	 * new connection.
	 */
	private AvatarPresenceParser m_avatarParser = null;
	/**
	 * Outlives connection rebuilds: built once in addPacketInterceptor and reused afterwards,
	 * while saveVCard replaces its image so later presences carry the new avatar.
	 */
	private AvatarPresenceExtension m_avatarExtension = null;
	
	/**
	 * tearDown sets it to false before waiting and onRebind sets it to true, so a client that
	 * rebinds during the wait loop stops the pending shutdown.
	 */
	private final AtomicBoolean m_cancelShutdown = new AtomicBoolean(false);
	/**
	 * Set to true only by the authenticated callback and to false on close, on error or on
	 * disconnect; connect returns whatever it holds after login, and every send method checks it
	 * first.
	 */
	private final AtomicBoolean m_isConnected = new AtomicBoolean(false);
	/**
	 * Whether available presence was last announced; the transitions use compareAndSet or
	 * getAndSet so that each change sends exactly one presence stanza.
	 */
	private final AtomicBoolean m_isOnline = new AtomicBoolean(false);
	/**
	 * True while a receive step holds SYNC_RECEIVE in the message listener or in downloadMessage;
	 * tearDown keeps waiting while it is set.
	 */
	private final AtomicBoolean m_isReceiving = new AtomicBoolean(false);
	/**
	 * Number of sends in progress; every send path increments it before sending and decrements it
	 * after, and tearDown waits until it reaches zero.
	 */
	private final AtomicInteger m_cntSending =  new AtomicInteger(0);
	
	/**
	 * Stanza id and sender of the last received aJoy message; loaded in onCreate and saved in
	 * onDestroy, so duplicate detection carries over a restart of the service.
	 */
	private String m_lastRecMsgId = "";
	private String m_lastRecMsgUser = "";
	
	/**
	 * Handlers built with the no-argument constructor bind to the looper of the constructing
	 * thread; for a service that is the main thread, so the three timer runnables run there.
	 */
	private final Handler m_reconnectTimerHandler = new Handler();
	private final Handler m_offlineTimerHandler = new Handler();
	private final Handler m_stopTimerHandler = new Handler();
	
	/**
	 * Assigned in onCreate; until then they are null, and the handlers are only used after
	 * onCreate.
	 */
	private Runnable m_reconnectTimerRunnable = null;
	private Runnable m_offlineTimerRunnable = null;
	private Runnable m_stopTimerRunnable = null;
	
	/**
	 * Static lock shared by the message collector, the presence, chat state and receipt listeners
	 * and downloadMessage, so database updates from inbound traffic never interleave.
	 */
	private static final Object SYNC_RECEIVE = new Object();
	/**
	 * Created in onCreate and released and set to null in onDestroy; both receive paths check it
	 * for null before playing.
	 */
	private SoundHelper m_soundReceived = null;
	/**
	 * Receives each aJoy message from the collector thread, but only while the TEST_RECEIVE
	 * command is active.
	 */
	private TestReceive m_testReceive = null;
	
	/**
	 * Binder handed to bound clients; its only job is to expose the running service instance.
	 */
	public class XmppServiceBinder extends Binder 
	{
    	public XmppService getService()
		{
            return XmppService.this;
        }
    }
	
	/**
	 * Static configuration
	 */
	static
	{
		// Set auto reconnect parameters
		ReconnectionManager.setDefaultReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
		// Smack's reconnection policy is set to a fixed delay of 10 seconds; connect turns
		// automatic reconnection off during its own attempt and on again after login.
		ReconnectionManager.setDefaultFixedDelay(RECONNECT_TIME / 1000);
		
		// Add support for our custom extended IQ-Stanzas 
		ProviderManager.addIQProvider("vCard", "vcard-temp", new VCardProvider());
		
		// Add support for our custom extended Message-Stanzas
		ProviderManager.addExtensionProvider(DeliveryReceiptRequest.ELEMENT, DeliveryReceipt.NAMESPACE, new DeliveryReceiptRequest.Provider());
		// Receipt and receipt-request providers let the receipt listeners see these extensions,
		// while auto receipts are turned off below so that receipts are answered by our own
		// listener.
		ProviderManager.addExtensionProvider(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE, new DeliveryReceipt.Provider());
		// Parses delay stamps, which handleDeliveryReceipt reads as the delivery time.
		ProviderManager.addExtensionProvider(DelayInformation.ELEMENT, DelayInformation.NAMESPACE, new DelayInformationProvider());

		// Parses the custom "ajoy" element in the "elletia:ajoy" namespace; the message collector
		// filters on the same namespace, so both strings must stay in step.
		ProviderManager.addExtensionProvider("ajoy", "elletia:ajoy", new AJoyMessageProvider());
		
		// Configure roster 
		Roster.setDefaultSubscriptionMode(SubscriptionMode.accept_all);
		
		// Configure delivery receipts
		DeliveryReceiptManager.setDefaultAutoReceiptMode(AutoReceiptMode.disabled);
		
		// Configure resuming client support
		XMPPTCPConnection.setUseStreamManagementDefault(true);
		// Stream management with resumption lets a dropped stream continue; the authenticated
		// callback then receives resumed as true and treats presence differently.
		XMPPTCPConnection.setUseStreamManagementResumptionDefault(true);
	}
	
	/**
	 * Get connection state
	 * 
	 * @return	connection state
	 */
	public boolean isConnected() 
	{
		// Reflects the authenticated state, not just an open socket.
		return m_isConnected.get();
	}
	
	/**
	 * Check if connection is secure (TLS)
	 * 
	 * @return	TRUE if connection is secure
	 */
	public boolean isSecure()
	{
		// Returns false when no connection exists, otherwise asks Smack whether the stream is
		// encrypted.
		return (m_connection != null && m_connection.isSecureConnection());
	}
	
	/**
	 * Connect to XMPP server
	 * 
	 * @param doSetAutoConnect	retry connecting on failure
	 * @return					TRUE if success
	 */
	public synchronized boolean connect(boolean doSetAutoConnect) 
	{
		// Synchronized with disconnect and shutDown; the retry timer calls it from a worker thread
		// through autoConnect, so it must never run on the main thread.
		Log.d(LOG_TAG, "connecting to XMPP server ...");
		
		// A second call while connected does nothing and reports success.
		if (m_isConnected.get()) 
		{
			Log.d(LOG_TAG, "already connected");
			return true;
		}
	    
		// Get preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Set auto reconnect property
		Editor editor = prefs.edit();
		// auto_connect is stored as true before the attempt, so a later onCreate retries even if
		// this attempt fails; disconnect(true) clears it.
		editor.putBoolean("auto_connect", true);
		editor.apply();

		// Get account data
	    String userName = prefs.getString("jabber_user_name", "");
	    // Missing credentials give empty strings; the login then fails and lands in the catch
	    // below.
	    String password = prefs.getString("jabber_password", "");

		// Connect to XMPP server
		try 
		{
			// Create connection initials
			if (m_connection == null) 
			{
				// The configuration is built only when no connection object exists; after a
				// failure the same object is reused for the next retry, because the catch does not
				// clear m_connection.
				XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
				builder.setUsernameAndPassword(userName, password);
				// A null keystore type makes Smack fall back to the system default trust store.
				builder.setKeystoreType(null);						// System default is used
				builder.setResource(XMPP_RESOURCE);
				builder.setXmppDomain(XMPP_DOMAIN);
				builder.setHost(XMPP_SERVER);
				builder.setPort(XMPP_PORT);
				// Automatic presence is off because the authenticated callback decides, from the
				// resumed flag and m_isOnline, whether to send available.
				builder.setSendPresence(false);						// We send the presence manually
				
				// Creating the object does not open the socket; connect() below does.
				m_connection = new XMPPTCPConnection(builder.build());
				// Roster entries are persisted through RosterStorage, so the roster can be reused
				// across connections.
				Roster.getInstanceFor(m_connection).setRosterStore(RosterStorage.getInstance(this));
				
				// Disable entity capabilities
				EntityCapsManager.getInstanceFor(m_connection).disableEntityCaps();
				
				// Bound to this connection and user name; the avatar presence listener only calls
				// it while connected.
				m_avatarParser = new AvatarPresenceParser(this, m_connection, userName);
				
				// Listeners are attached once per connection object; because a rebuilt connection
				// repeats this block, a new collector thread starts for every new connection.
				addPresenceListener();
				addMessageListener();
				addChatStateListener();
				addDeliveryReceiptListener();
				addConnectionListener();
				addRosterListener();
			}
			
			// Connect and authenticate
			ReconnectionManager.getInstanceFor(m_connection).disableAutomaticReconnection();
			// Automatic reconnection is disabled on the line before, so a failure of this first
			// connect goes to the catch and to our own 10 s timer instead of Smack's manager.
			m_connection.connect();
			// Login triggers the authenticated callback, which sets m_isConnected and sends
			// presence; the avatar interceptor and automatic reconnection are enabled only after
			// it succeeds.
			m_connection.login();
			
			// Add packet interceptor to send avatar image with our own presence
			addPacketInterceptor(userName);
			
			// Enable auto reconnect
			ReconnectionManager.getInstanceFor(m_connection).enableAutomaticReconnection();
		} 
		catch (Exception e) 
		{
			// instantShutdown drops the socket without the usual disconnect; the object itself is
			// kept, so the next attempt skips building the configuration and re-adding listeners.
			if (m_connection != null)
			{
				m_connection.instantShutdown();
			}
			
			if (doSetAutoConnect)
			{
				// The runnable calls autoConnect, which runs connect(true) on a new thread, so
				// failures retry every 10 s until one succeeds or disconnect(true) removes the
				// callback.
				m_reconnectTimerHandler.postDelayed(m_reconnectTimerRunnable, RECONNECT_TIME);
				Log.i(LOG_TAG, "Connect failed - will retry in " + RECONNECT_TIME / 1000 + " seconds. Details: " + e.getMessage());
			}
			else
			{
				Log.i(LOG_TAG, "Connect failed. Details: " + e.getMessage());
			}
		}
		
		// Reports the connected flag rather than a local result, so a connection authenticated
		// earlier also counts as success.
		return m_isConnected.get();
	}
	
	/**
	 * Disconnect from XMPP server
	 * 
	 * @param doSetAutoConnect	set auto reconnect state
	 */
	public synchronized void disconnect(boolean doSetAutoConnect)
	{
		// With doSetAutoConnect true this disconnect is final: auto_connect is cleared and both
		// the handler retry and Smack's reconnection are stopped, even when no connection exists.
		Log.d(LOG_TAG, "disconnecting from XMPP server ...");
		
		// Set auto reconnect property and stop a pending reconnect
		if (doSetAutoConnect)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
			Editor editor = prefs.edit();
			// Stored as false so a new service instance does not reconnect in onCreate.
			editor.putBoolean("auto_connect", false);
			editor.apply();
			
			// Removing the pending runnable stops a retry loop started by a failed connect.
			m_reconnectTimerHandler.removeCallbacks(m_reconnectTimerRunnable);
			if (m_connection != null)
			{
				ReconnectionManager.getInstanceFor(m_connection).disableAutomaticReconnection();
			}
		}
		
		// Without an authenticated connection there is nothing to close; the preference work above
		// still took effect.
		if (m_connection == null || m_isConnected.get() == false)
		{
			Log.d(LOG_TAG, "already disconnected");
			return;
		}
		
		// Send presence
		if (m_isOnline.compareAndSet(true, false)) 
		{
			// compareAndSet sends unavailable only if we were online, so it is skipped when the
			// offline timer already announced it.
			Log.i(LOG_TAG, "Presence: unavailable");
			Presence presence = new Presence(Presence.Type.unavailable);
			sendPacket(presence);
			
			// Everyone is marked offline locally, since no presence updates arrive after the
			// disconnect.
			BuddyStatus.getInstance(this).resetUserStatus();
		}
		
		// Disconnect
		m_connection.disconnect();
		// Clearing the field also ends the message collector thread, whose loop runs only while
		// the field holds its own connection.
		m_connection = null;
		// Set here as well as in connectionClosed, so the broadcast that follows already reports
		// false.
		m_isConnected.set(false);
		
		Log.i(LOG_TAG, "disconnected from XMPP server");
		
		// Broadcast status
		broadcastConnectionChanged(this, m_isConnected.get());
	}
	
	/**
	 * Send chat state message
	 * 
	 * @param isComposing	Composing or stopped composing
	 * @param toUser		Recipient user name
	 * @return				Send result
	 */
	public SendResult sendChatState(boolean isComposing, String toUser) 
	{
		// Sends a typing indicator to one user; the send result is logged but not passed back to
		// the caller.
		Log.v(LOG_TAG, "sending chat state message " + (isComposing ? "composing" : "active") + "...");
		
		// Precondition
		if (m_isConnected.get() == false)
			return SendResult.FATAL_ERROR;
		
		// The user name becomes a JID by appending "@" and XMPP_SERVICE, e.g. "alice" becomes
		// "alice@" plus the service domain; a name that cannot be parsed gives null.
		Jid to = createJid(toUser + "@" + XMPP_SERVICE);
		if (to == null)
			return SendResult.FATAL_ERROR;
		
		// Counted as a send so a teardown running at the same time waits for it.
		m_cntSending.incrementAndGet();
		
		SendResult result = SendResult.SUCCESS;
		
		// Send chat state message
		Message message = new Message();
		// A null stanza id keeps chat states out of id-based matching, since receipts and errors
		// are looked up by numeric message ids.
		message.setStanzaId(null);					// Disable auto id generation
		// Sent as a normal message carrying only the chat state extension; the receiver's chat
		// state listener filters on that namespace.
		message.setType(Message.Type.normal);
		message.setTo(to);
		
		// True maps to composing and false to active, the two states handleChatState distinguishes
		// on the receiving side.
		ChatStateExtension chatState = new ChatStateExtension((isComposing ? ChatState.composing : ChatState.active));
		message.addExtension(chatState);
		
		if (!sendPacket(message))
		{
			Log.e(LOG_TAG, "Failed to send chat state message");
		}
		
		m_cntSending.decrementAndGet();
		
		return result;
	}
	
	/**
	 * Send message to another user
	 * 
	 * @param message	Message to send
	 * @param data		Message data
	 * @param chatId	Recipient chat
	 * @param toUser	Recipient user name
	 * @return			Send result
	 */
	public SendResult sendMessage(DbMessage message, MsgData data, long chatId, String toUser) 
	{
		// Public entry for outgoing chat messages; it only checks the connection and the send
		// counter, and all storage and sending happens in sendAndStoreMessage.
		Log.d(LOG_TAG, "sending message ...");
		
		// Precondition
		if (m_isConnected.get() == false)
			return SendResult.FATAL_ERROR;
		
		// The counter stays raised across the whole store, upload and send sequence, which can
		// take long for large out-of-band files.
		m_cntSending.incrementAndGet();
		
		// Send message
		SendResult result = sendAndStoreMessage(message, data, chatId, toUser);
		
		m_cntSending.decrementAndGet();
		
		return result;
	}
	
	/**
	 * Download out-of-band file from server for message to download
	 * 
	 * @param message	Message to download
	 * @return			TRUE if success
	 */
	public boolean downloadMessage(DbMessage message) 
	{
		// Retries the download of a stored out-of-band message, for instance one left in
		// REC_FAILED; returns false when disconnected or when the message has no out-of-band file.
		Log.d(LOG_TAG, "downloading message ...");
		
		// Precondition
		if (m_isConnected.get() == false)
			return false;
		
		// Prevent receiving for multiple users at the same time
		boolean result;
		// Uses the same lock as the inbound listeners, so a manual download never runs alongside
		// processing of a received message.
		synchronized (SYNC_RECEIVE)
		{
			// Download message
			m_isReceiving.set(true);
			result = downloadAndStoreMessage(message);
			m_isReceiving.set(false);
		}
		
		return result;
	}
	
	/**
	 * Save VCard to server
	 * 
	 * @param nickname	Nickname
	 * @param country	Country
	 * @param image		Profile image
	 * @return			TRUE if success
	 */
	public synchronized boolean saveVCard(String nickname, String country, Bitmap image)
	{
	    // Synchronized with connect and disconnect so the connection cannot be replaced while the
	    // vCard is being written.
	    Log.d(LOG_TAG, "saveVCard ...");
	    
	    if (m_isConnected.get() == false || m_connection == null)
			return false;
	    
	    // Convert image to byte array
	    byte[] imageData = null;
	    if (image != null)
	    {
	    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    	// The avatar is encoded as JPEG with quality 80 before it goes into the vCard; a null
	    	// image stores no avatar.
	    	image.compress(Bitmap.CompressFormat.JPEG, 80, stream);
	    	imageData = stream.toByteArray();
	    }

	    // Increase timeout
		long savedPacketReplyTimeout = m_connection.getPacketReplyTimeout();
	    // The reply timeout is raised to 60 s for the upload and restored on both the success and
	    // the failure path.
	    m_connection.setPacketReplyTimeout(1000 * 60);			// 60 sec

	    // Save vCard
	    try 
	    {
	    	VCard vCard = new VCard();
	    	// Country goes into the home address field under the "CTRY" key.
	    	vCard.setAddressFieldHome("CTRY", country);
	        vCard.setNickName(nickname);						// App username
	        vCard.setAvatar(imageData);							// Profile image
	        
	        VCardManager.getInstanceFor(m_connection).saveVCard(vCard);
	    }
	    catch (Exception e) 
	    {
	    	Log.e(LOG_TAG, "VCard update failed - " + e.getMessage());
	        // On failure the timeout is restored before returning, so later requests keep the
	        // normal timeout.
	        m_connection.setPacketReplyTimeout(savedPacketReplyTimeout);
	    	return false;
	    }

	    // Restore timeout
	    m_connection.setPacketReplyTimeout(savedPacketReplyTimeout);
	    
	    // Set avatar in packet interceptor + send presence
	    if (m_avatarExtension != null)
	    	m_avatarExtension.updateImage(imageData);
	    
	    // A fresh available presence lets the interceptor attach the updated avatar; nothing is
	    // sent while offline, and the next available presence carries it.
	    if (m_isOnline.get())
		{
			Log.i(LOG_TAG, "Presence: available");
			Presence presence = new Presence(Presence.Type.available);
			sendPacket(presence);
		}
		
	    // Returns true once the server accepted the vCard, whether or not a presence was sent.
	    return true;
	}
	
	/**
	 * Lookup nickname from VCard for specified user
	 * 
	 * @param userName	User name
	 * @return			Nick name on success, NULL otherwise
	 */
	public synchronized String lookupNickname(String userName)
	{
		// Returns null when disconnected or when the JID or the vCard cannot be loaded, and an
		// empty string when the vCard has no nickname; determineChatFromMessage relies on this
		// difference.
		Log.d(LOG_TAG, "lookupNickname ...");
		
		if (m_isConnected.get() == false || m_connection == null)
			return null;
		
		// Create entity JID
		String jabberName = userName + "@" + XMPP_SERVICE;
	    EntityBareJid entity = null;
		try 
		{
			// The user name gets the service domain appended before parsing.
			entity = JidCreate.entityBareFrom(jabberName);
		} 
		catch (Exception e) 
		{
			return null;
		}

	    // Load vCard for specified entity
	    String nickname;
		try 
		{
			// Blocking request for the other user's vCard; any failure or timeout returns null.
			VCard vCard = VCardManager.getInstanceFor(m_connection).loadVCard(entity);
			nickname = vCard.getNickName();
		} 
		catch (Exception e) 
		{
			// Loading VCard failed
			return null;
		}
		
		// An empty string marks "vCard found but no nickname", which lets callers still add the
		// user to the roster.
		if (nickname == null)			// Nickname not yet set
			nickname = "";

		return nickname;
	}

	/**
	 * Add user to roster
	 * 
	 * @param user		User name
	 * @param nickname	User nick name
	 * @return			True if the user was added
	 */
	public synchronized boolean addUserToRoster(String user, String nickname)
	{
		// Accepts a bare user name or a full JID; names without "@" get the service domain
		// appended, e.g. "bob" becomes "bob@" plus the domain.
		Log.d(LOG_TAG, "addUserToRoster(" + user + ") ...");
		
		if (m_isConnected.get() == false || m_connection == null)
		{
			return false;
		}
		
		if (!user.contains("@"))
		{
			user += "@" + XMPP_SERVICE;
		}
		
		BareJid jid;
		try 
		{
			jid = JidCreate.bareFrom(user);
		} 
		catch (Exception e) 
		{
			Log.e(LOG_TAG, "Failed to add user to roster - Exception " + e.getMessage());
			return false;
		}

		// Delegates to the private overload while this synchronized method holds the service lock.
		return addUserToRoster(jid, nickname);
	}

	/**
	 * Add user to roster
	 * 
	 * @param jid		Bare JID of user
	 * @param nickname	User nick name
	 * @return			True if the user was added
	 */
	private boolean addUserToRoster(BareJid jid, String nickname)
	{
		// Not synchronized itself; it is called from the public wrapper, from
		// handleSubscriptionPresence and from determineChatFromMessage, the last two running under
		// SYNC_RECEIVE.
		Log.d(LOG_TAG, "addUserToRoster(" + jid.toString() + ") ...");
		
		if (m_isConnected.get() == false || m_connection == null)
		{
			return false;
		}

		Roster roster = Roster.getInstanceFor(m_connection);

		try 
		{
			// Creates the entry with no roster groups; Smack sends the subscription request, and
			// the default subscription mode accepts all incoming requests.
			roster.createEntry(jid, nickname, null);
		} 
		catch (Exception e) 
		{
			Log.e(LOG_TAG, "Failed to add user to roster - Exception " + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Remove user from roster
	 * 
	 * @param user		User name
	 * @return			True if the user was removed
	 */
	public synchronized boolean removeUserFromRoster(String user)
	{
		// Returns false when disconnected, when the user is not in the roster or when the server
		// rejects the removal.
		Log.d(LOG_TAG, "removeUserFromRoster ...");
		
		if (m_isConnected.get() == false || m_connection == null)
		{
			return false;
		}

		if (!user.contains("@"))
		{
			user += "@" + XMPP_SERVICE;
		}

		Roster roster = Roster.getInstanceFor(m_connection);
		
		try 
		{
			// Bare names get the domain appended above, so this lookup matches the bare JID the
			// roster stores.
			RosterEntry entry = roster.getEntry(JidCreate.bareFrom(user));
			if (entry == null)
				return false;
			
			// Removing the entry on the server also ends the subscription in both directions.
			roster.removeEntry(entry);
		} 
		catch (Exception e) 
		{
			Log.e(LOG_TAG, "Failed to remove user from roster - Exception " + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Create xmpp service
	 */
	@Override
	public void onCreate() 
	{
		// Sets up state that outlives single connections: the duplicate filter, the sound, the
		// screen receiver and the timer runnables, which must exist before autoConnect can post a
		// retry.
		Log.d(LOG_TAG, "onCreate ...");
		
		super.onCreate();
		
		Log.d(LOG_TAG, "XMPP Service started");
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Get reception control
		m_lastRecMsgId = prefs.getString("last_rec_msg_id", "");
		// Restores the duplicate filter saved by the previous instance; empty strings never equal
		// a real sender and stanza id.
		m_lastRecMsgUser = prefs.getString("last_rec_msg_user", "");
		
		// Initialize sound helper
		m_soundReceived = new SoundHelper(this, R.raw.sound_message_received);
		
		// Listen screen and intent changes
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // The receiver listens for both screen events through one filter.
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        
        m_OnOffReceiver = new ScreenOnOffReceiver();
        // Registered at runtime, so it only receives events while this service is alive.
        registerReceiver(m_OnOffReceiver, filter);
        
        // Initialize timers
		final XmppService service = this;
		
		// Offline timer body: announces unavailable once the last client has stayed unbound for
		// OFFLINE_TIME.
		m_offlineTimerRunnable = () -> {
			// getAndSet clears the flag even when disconnected, so after a reconnect the
			// authenticated callback decides afresh.
			if (m_isOnline.getAndSet(false))
			{
				if (m_isConnected.get())
				{
					Log.i(LOG_TAG, "Presence: unavailable");
					Presence presence = new Presence(Presence.Type.unavailable);
					sendPacket(presence);
					
					BuddyStatus.getInstance(service).resetUserStatus();
				}
			}
		};
		
		// The stop timer starts tearDown, which waits for work in progress on its own thread.
		m_stopTimerRunnable = () -> { service.tearDown(); };
		// The reconnect timer goes through autoConnect so the blocking connect never runs on the
		// main thread.
		m_reconnectTimerRunnable = () -> { service.autoConnect(); };
		
		// Start auto reconnect if enabled
		if (prefs.getBoolean("auto_connect", false)) 
		{
			// Resumes the connection only when the user had connected before and had not
			// disconnected explicitly.
			autoConnect();
		}
		
		// Initialize test reception
		m_testReceive = new TestReceive(this);
	}
	
	/**
	 * Destroy xmpp service
	 */
	@Override
	public void onDestroy() 
	{
		// Closes the connection directly on the main thread, then saves the duplicate filter and
		// releases the receiver, sound and wakelock.
		Log.d(LOG_TAG, "onDestroy ...");

		super.onDestroy();
		
		// A live connection is closed; an unauthenticated one only has its retries stopped in the
		// else branch.
		if (m_connection != null && m_isConnected.get() == true)
		{
			// Allow disconnect from main thread
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			// The thread policy is relaxed to permit all, so network I/O on the main thread does
			// not trip StrictMode checks during the disconnect.
			StrictMode.setThreadPolicy(policy);

			// Force disconnect		
			Log.d(LOG_TAG, "Force disconnect");
			// A plain disconnect, without the unavailable presence that disconnect() would send.
			m_connection.disconnect();
			
			// Clearing the field also lets the collector thread leave its loop.
			m_connection = null;
			m_isConnected.set(false);
			
			Log.i(LOG_TAG, "disconnected from XMPP server");
		}
		else if (m_connection != null)
		{
			// Stop reconnect
			m_reconnectTimerHandler.removeCallbacks(m_reconnectTimerRunnable);
			// Both the handler retry and Smack's reconnection are stopped, otherwise they could
			// keep running after the service is gone.
			ReconnectionManager.getInstanceFor(m_connection).disableAutomaticReconnection();
			m_connection = null;
		}
		
		// Save reception control
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		Editor editor = prefs.edit();
		// Saved so the next instance's duplicate check still recognises the last received message.
		editor.putString("last_rec_msg_id", m_lastRecMsgId); 
		editor.putString("last_rec_msg_user", m_lastRecMsgUser); 
		// commit writes synchronously rather than in the background, since the process may end
		// right after onDestroy.
		editor.commit();
		
		// Unregister broadcast receiver
		if (m_OnOffReceiver != null)
		{
			// Guarded because the receiver is only set once onCreate reached registration.
			unregisterReceiver(m_OnOffReceiver);
		}
		
		// Release sound helper
		m_soundReceived.release();
		// Cleared so a late receive path sees null and skips playing.
		m_soundReceived = null;

		// Release wakelock
		if (m_wakeLock != null)
		{
			try
			{
				// The lock was acquired with a timeout, so it may already have expired; release
				// then throws and the catch only logs it.
				m_wakeLock.release();
			}
			catch (Exception e)
			{
				Log.i(LOG_TAG, "XMPP Service wakelock already released by OS");
			}
			
			// Cleared so a later screen-off could acquire a new lock if the field were reused.
			m_wakeLock = null;
			
			Log.d(LOG_TAG, "XMPP Service wakelock released");
		}
		
		Log.d(LOG_TAG, "XMPP Service stopped");
	}
	
	/**
	 * Handles the task removed event
	 * 
	 * @param rootIntent	Root intent
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		// When the app's task is swiped away, a live connection is closed at once, in the same way
		// as in onDestroy.
		Log.d(LOG_TAG, "onTaskRemoved rootIntent=" + rootIntent);
		
		if (m_connection != null && m_isConnected.get() == true)
		{
			// Allow disconnect from main thread
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			
			// Force disconnect
			Log.d(LOG_TAG, "Force disconnect");
			// Disconnecting here means no unavailable presence is sent first.
			m_connection.disconnect();
			
			m_connection = null;
			m_isConnected.set(false);
			
			Log.i(LOG_TAG, "disconnected from XMPP server");
		}
		
		// The base call runs after the disconnect so the connection is already closed when the
		// system continues.
		super.onTaskRemoved(rootIntent);
		
		// Stop the service immediately on Android < 4.4
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			// Only API levels below KITKAT stop the service here; newer levels do not.
			stopSelf();
		}
	}
	

	/**
	 * Called by Android each time the service gets started
	 * Handled commands from Service Context
	 * 
	 * @param intent	Command intent
	 * @param flags		Service flags
	 * @param startId	Service start id
	 * @return			Command action
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handle intent
		if (intent.hasExtra("screen_on"))
		{
			// Only intents carrying "screen_on" are handled; any other start does nothing but
			// return the start mode.
			boolean screenOn = intent.getBooleanExtra("screen_on", false);
			
			// A wakelock is taken only when the screen turned off and none is held yet.
			if (m_wakeLock == null && !screenOn)
			{
				PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
				// A partial wakelock keeps the CPU running with the screen off, so the connection
				// can finish receiving in the background.
				m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aJoy:XmppServiceWakeLock");
				// Timed acquire: the lock releases itself after MAX_BGND_TIME (60 s) even if
				// onDestroy never runs.
				m_wakeLock.acquire(MAX_BGND_TIME);
				
				Log.d(LOG_TAG, "XMPP Service wakelock acquired");
			}
		}
		
		// Not sticky, so the system does not restart the service after killing it; restarting
		// relies on clients binding again.
		return START_NOT_STICKY;
	}
	
	/**
	 * Handles service binding
	 * 
	 * @param intent	Binding intent
	 * @return			Service binder
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		Log.v(LOG_TAG, "onBind ...");
		
		// Every client receives the same binder and therefore the same service instance.
		return m_binder;
	}

	/**
	 * Handles service rebinding
	 * 
	 * @param intent	Rebinding intent
	 */
	@Override
	public void onRebind(Intent intent)
	{
		// Runs when a client returns after onUnbind returned true; it cancels the offline and stop
		// timers and turns presence back on.
		Log.v(LOG_TAG, "onRebind ...");
		
		// Stop offline and shutdown timers
		m_offlineTimerHandler.removeCallbacks(m_offlineTimerRunnable);
		m_stopTimerHandler.removeCallbacks(m_stopTimerRunnable);
		// Also stops a tearDown already waiting in its loop.
		m_cancelShutdown.set(true);
		
		// Send presence
		if (m_isConnected.get() && m_isOnline.compareAndSet(false, true))
		{
			Log.i(LOG_TAG, "Presence: available");
			Presence presence = new Presence(Presence.Type.available);
			sendPacket(presence);
			
			// Clear pending notifications
			FcmMessagingService.clearNotifications(this);
		}
		
		// The base call comes last, after the timers and presence are settled.
		super.onRebind(intent);
	}
	
	/**
	 * Handles service unbinding
	 * 
	 * @param intent	Unbinding intent
	 * @return			True
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Runs when the last client unbinds; it schedules going offline after 0.5 s and teardown
		// after 30 s.
		Log.v(LOG_TAG, "onUnbind ...");
		
		// Start offline and shutdown timers
		m_offlineTimerHandler.postDelayed(m_offlineTimerRunnable, OFFLINE_TIME);				// 0.5 sec
		m_stopTimerHandler.postDelayed(m_stopTimerRunnable, SHUTDOWN_TIME);						// 30 sec
		
		// Returning true makes the system call onRebind, not onBind, for later clients, which is
		// where the timers are cancelled.
		return true;
	}
	
	/**
	 * Start automatic reconnect
	 */
	private void autoConnect()
	{
		// Connect blocks on network I/O, and the handler posts this from the main thread, so a new
		// worker thread is started for every attempt.
		Log.d(LOG_TAG, "Auto connect ...");
		
		// Execute connect function in worker thread
		Thread thread = new Thread() 
		{
			@Override
			public void run()
			{
				// doSetAutoConnect true makes a failed attempt schedule the next one.
				connect(true);
			}
		};
		
		// Start worker thread
		thread.start();
	}
	
	/**
	 * Tear down the service asynchronously
	 */
	private void tearDown()
	{
		// Asynchronous so the stop runnable does not block the main thread while it waits.
		Log.d(LOG_TAG, "Tear down service ...");
		
		// Wait for pending messages in worker thread, then shut down
		m_cancelShutdown.set(false);
		Thread thread = new Thread() 
		{
			@Override
			public void run()
			{
				// Counts whole seconds spent waiting; it grows only after a sleep finished without
				// interruption.
				int delay = 0;
				
				// Polls once per second while any send is counted or a receive step is running;
				// with no work in progress the loop is skipped and shutdown follows at once.
				while (m_cntSending.get() > 0 || m_isReceiving.get())
				{
					try
					{
						Thread.sleep(1000);			// 1 sec
						delay++;
					}
					catch (InterruptedException e)
					{
					}
					
					Log.i(LOG_TAG, "Still processing message - tear down delay " + delay + "s");
					
					// Leaves the wait when a client rebound or after more than 3600 polls, about
					// one hour, so a stuck counter cannot keep the service alive forever.
					if (m_cancelShutdown.get() || delay > 3600)			// 1 hour
						break;
				}
				
				// Shuts down only when no rebind happened, including the case where the hour ran
				// out.
				if (m_cancelShutdown.get() == false)
				{
					// shutDown is synchronized and therefore waits for any connect or disconnect
					// still running.
					shutDown();
				}
			}
		};
		
		// Start worker thread
		thread.start();
	}
	
	/**
	 * Shut down the service
	 */
	private synchronized void shutDown()
	{
		// Disconnect
		if (m_connection != null)
		{
			// A live connection gets a normal disconnect without touching auto_connect, so a later
			// start reconnects automatically.
			if (m_isConnected.get())
			{
				// doSetAutoConnect false keeps the stored preference and sends the unavailable
				// presence if still online.
				disconnect(false);
			}
			else
			{
				// Stop reconnect
				m_reconnectTimerHandler.removeCallbacks(m_reconnectTimerRunnable);
				// A connection still retrying has its handler and Smack retries stopped before it
				// is dropped.
				ReconnectionManager.getInstanceFor(m_connection).disableAutomaticReconnection();
				m_connection = null;
			}
		}
		
		// Stop service
		stopSelf();
	}
	
	/**
	 * Add connection listeners
	 */
	private void addConnectionListener()
	{
		// Registers callbacks that keep m_isConnected, presence and the connection broadcast in
		// step with Smack's connection state.
		if (m_connection == null)
		{
			Log.e(LOG_TAG, "Failed to add connection listener");
			return;
		}
		
		final XmppService service = this;
		m_connection.addConnectionListener(new AbstractConnectionListener() 
		{
			@Override
			public void connected(XMPPConnection connection) 
			{
				Log.i(LOG_TAG, "Connection established");
			}

			@Override
			public void authenticated(XMPPConnection connection, boolean resumed) 
			{
				// The resumed flag tells whether stream management continued the previous session.
				Log.i(LOG_TAG, "Connection authenticated - resumed=" + (resumed ? "YES" : "NO"));
				
				// Reads the field, which at this point holds the connection that is
				// authenticating.
				boolean secure = m_connection.isSecureConnection();
				Log.i(LOG_TAG, "Connected to XMPP server - " + (secure ? "secure" : "plain"));
				
				// Broadcast status
				m_isConnected.set(true);
				// m_isConnected becomes true here and nowhere else, before any presence is sent,
				// because sendPacket refuses to send while it is false.
				broadcastConnectionChanged(service, m_isConnected.get());
				
				// Send presence
				if (resumed)
				{
					// On a resumed session the server still has our earlier presence, so available
					// is only resent when we were online.
					if (m_isOnline.get())
					{
						Log.i(LOG_TAG, "Presence: available");
						Presence presence = new Presence(Presence.Type.available);
						sendPacket(presence);
					}
				}
				else
				{
					// A new session always announces available and marks us online, whether or not
					// a client is bound at that moment.
					Log.i(LOG_TAG, "Presence: available");
					Presence presence = new Presence(Presence.Type.available);
					sendPacket(presence);
					
					m_isOnline.set(true);
				}
				
				// Clear pending notifications
				if (m_isOnline.get())
				{
					// Clearing push notifications only while online, since notifications are what
					// reach the user otherwise.
					FcmMessagingService.clearNotifications(service);
				}
				
				// Send presence probes to resumed client
				if (resumed && m_isOnline.get())
				{
					// After a resume, probes ask the contacts we follow for their current
					// presence.
					sendPresenceProbes();
				}
			}
			
			@Override
			public void connectionClosed() 
			{
				// Broadcast status
				m_isConnected.set(false);
				// A clean close only updates the flag and the broadcast; the user status is reset
				// by disconnect itself.
				broadcastConnectionChanged(service, m_isConnected.get());
				
				Log.i(LOG_TAG, "Connection closed");
			}

			@Override
			public void connectionClosedOnError(Exception e) 
			{
				// Errors that are not stream management errors leave the connection in place for
				// Smack's automatic reconnection.
				Log.i(LOG_TAG, "Connection closed with error " + e.getMessage());
				
				// Stream management failure requires a new connection
				if (e instanceof StreamManagementException)
				{
					// A stream management failure cannot be resumed, so the connection is dropped
					// and autoConnect builds a fresh one on a worker thread.
					Log.i(LOG_TAG, "StreamManagementException detected - force new connection");
					ReconnectionManager.getInstanceFor(m_connection).disableAutomaticReconnection();
					m_connection = null;
					autoConnect();
				}
				
				// Broadcast status
				m_isConnected.set(false);
				// Every user is marked offline because presence tracking stopped with the
				// connection.
				broadcastConnectionChanged(service, m_isConnected.get());
				
				// Reset status of all users
				BuddyStatus.getInstance(service).resetUserStatus();
			}

			@Override
			public void reconnectingIn(int seconds) 
			{
				Log.i(LOG_TAG, "Reconnecting in " + seconds + " seconds");
			}

			@Override
			public void reconnectionSuccessful() 
			{
				Log.i(LOG_TAG, "Reconnection succeeded");
			}

			@Override
			public void reconnectionFailed(Exception e) 
			{	
				Log.i(LOG_TAG, "Reconnection failed " + e.getMessage());
			}
		});
	}
	
	/**
	 * Add roster listeners
	 */
	private void addRosterListener()
	{
		// Only presence changes of roster contacts are tracked; adding, deleting and updating
		// entries is handled elsewhere or not at all.
		if (m_connection == null)
		{
			Log.e(LOG_TAG, "Failed to add roster listener");
			return;
		}
		
		// Add roster listener for tracking presence changes
		final XmppService service = this;
		Roster roster = Roster.getInstanceFor(m_connection);
		roster.addRosterListener(new RosterListener() 
		{
			// Ignored events
			public void entriesAdded(Collection<Jid> addresses) 
			{
			}
			public void entriesDeleted(Collection<Jid> addresses) 
			{
			}
			public void entriesUpdated(Collection<Jid> addresses) 
			{
			}
			
			// Maps a contact's presence to the local user status shown by the app.
			public void presenceChanged(Presence presence) 
			{
				// Get user status
				UserStatus status = UserStatus.GONE;
						
				// Only available and unavailable are mapped: available gives ACTIVE and
				// unavailable keeps GONE; subscription and other types change nothing.
				if (presence.getType() == Presence.Type.available || presence.getType() == Presence.Type.unavailable)
				{
					if (presence.isAvailable())
						status = UserStatus.ACTIVE;
							
					// Store user status
					Localpart localpart = presence.getFrom().getLocalpartOrNull();
					// Presences without a local part, such as ones from the server domain, are
					// skipped.
					if (localpart != null)
					{
						String user = localpart.toString();
						// The final true passes through to BuddyStatus with the new status.
						BuddyStatus.getInstance(service).setStatusOfUser(status, user, true);
					}
				}
			}
		});
	}
	
	/**
	 * Add packet interceptor to send avatar image with packet
	 */
	private void addPacketInterceptor(String user)
	{
		// Attaches our avatar to every outgoing presence; called after each successful login.
		if (m_connection == null)
		{
			Log.e(LOG_TAG, "Failed to add packet interceptor");
			return;
		}
		
		// Lookup cached avatar image
		if (m_avatarExtension == null) 
		{
			// Load user's own image from cache (also updated by main app)
			byte[] image = AvatarCache.getInstance(this).getImage(user);
			
			// Only when no cached image exists is our own vCard loaded from the server.
			if (image == null)
			{
				// Try to load user's own avatar from server
				try 
				{
					// Load vCard with avatar
					VCardManager vcardManager = VCardManager.getInstanceFor(m_connection);
					VCard vcard = vcardManager.loadVCard();
					// A vCard without an avatar gives null, which is kept as the extension's
					// image.
					image = vcard.getAvatar();
				} 
				catch (Exception e) 
				{
					Log.e(LOG_TAG, "Failed to retrieve avatar for packet interceptor - Exception " + e.getMessage());
					// On failure no interceptor is added for this connection; the next login tries
					// again because the extension is still null.
					return;
				}
			}
			
			// Created once and reused on later connections; saveVCard changes its image in place.
			m_avatarExtension = new AvatarPresenceExtension(image);
		}
		
		// The filter limits the interceptor to presence stanzas; messages are sent unchanged.
		m_connection.addPacketInterceptor(m_avatarExtension, new StanzaTypeFilter(Presence.class));
	}
	
	/**
	 * Add packet listener
	 */
	private void addMessageListener()
	{
		// Starts a dedicated thread that reads aJoy messages in order, one at a time, instead of
		// using an async listener.
		if (m_connection == null)
		{
			Log.e(LOG_TAG, "Failed to add message listener");
			return;
		}
		
		// Listen for aJoy message packets of this connection
		final XmppService service = this;
		// The connection is captured so the thread can tell when the service switched to another
		// one or dropped it.
		final XMPPTCPConnection connection = m_connection;
		Thread thread = new Thread("aJoyMessageListener")
		{
			@Override
			public void run()
			{
				Log.d(LOG_TAG, "Starting message listener thread...");
				
				// Collects every stanza carrying the "elletia:ajoy" extension, the same namespace
				// the provider is registered for.
				final StanzaExtensionFilter filter = new StanzaExtensionFilter("elletia:ajoy");
				// The collector queues matching stanzas from the moment it is created, so messages
				// arriving between polls are not lost.
				StanzaCollector collector = connection.createStanzaCollector(filter);
			    // Runs until m_connection no longer refers to this thread's connection; after a
			    // disconnect the next stanza or exception ends the loop.
			    while (m_connection == connection) 
			    {
			    	try
			    	{
						// Blocks until a stanza arrives; an exception from the collector or during
						// processing breaks the loop, ending the thread.
						Stanza packet = collector.nextResult();
				        // Only Message stanzas are processed; other stanzas with the extension are
				        // dropped.
				        if (packet instanceof Message) 
				        {
				        	// Wraps the Smack message so its aJoy extension and send time can be
				        	// read.
				        	XMPPMessage message = new XMPPMessage((Message)packet);
				        	
				        	// Prevent receiving for multiple users at the same time
				        	synchronized (SYNC_RECEIVE)
				        	{
				        		// Marked as receiving so a tearDown waits until this message is
				        		// stored.
				        		m_isReceiving.set(true);
				        		
				        		// An error stanza is the server bouncing one of our messages, so
				        		// it updates the send status instead of creating a message.
				        		if (message.getBase().getType() == Message.Type.error)
				        		{
				        			handleSendError(service, message, true);
				        		}
				        		else
				        		{
				        			processMessage(message);
				        		}
				        		
				        		// Test instrumentation
				        		if (CommandManager.getInstance().isCommandActive(Command.TEST_RECEIVE))
				        		{
				        			m_testReceive.handleMessage(message);
				        		}
				        		
				        		// Cleared at the end of the synchronized block, once storing and
				        		// the test hook are done.
				        		m_isReceiving.set(false);
				        	}
				        }
			    	}
			    	catch (Exception e)
			    	{
			    		// Ending here stops reading this connection; a new connection starts its
			    		// own thread.
			    		break;
			    	}
			    }
			    // Cancelling removes the collector from the connection so it stops queuing
			    // stanzas.
			    collector.cancel();
			    
			    Log.d(LOG_TAG, "Stopping message listener thread...");
			}
		};
		
		thread.start();
	}
	
	/**
	 * Add packet listeners
	 */
	private void addPresenceListener()
	{
		// Two async listeners: one for subscription requests on all presences, one for avatar
		// updates.
		if (m_connection == null)
		{
			Log.e(LOG_TAG, "Failed to add presence listener");
			return;
		}
		
		// Listen for roster packets
		m_connection.addAsyncStanzaListener((stanza) -> 
		{
			// Prevent receiving for multiple users at the same time
			synchronized (SYNC_RECEIVE)
			{
				// Handle subscription presence
				handleSubscriptionPresence(stanza);
			}
		}, new StanzaTypeFilter(Presence.class));
		
		// Listen for avatar presence packets
		final AndFilter filter = new AndFilter(new StanzaTypeFilter(Presence.class), new StanzaExtensionFilter("x", "vcard-temp:x:update"));
		// Matches presences carrying the "x" element in the "vcard-temp:x:update" namespace, which
		// holds avatar update information.
		m_connection.addAsyncStanzaListener((stanza) ->
		{
			// Prevent receiving for multiple users at the same time
			synchronized (SYNC_RECEIVE)
			{
				// Handle avatar presence
				if (m_isConnected.get())
				{
					// Skipped while disconnected, since the parser may need to query the server.
					m_avatarParser.parseAvatarPresence(stanza);
				}
			}
		}, filter);
	}
	
	/**
	 * Add chat state listener
	 */
	private void addChatStateListener()
	{
		// Typing indicators from other users are turned into COMPOSING or ACTIVE user status.
		if (m_connection == null)
		{
			Log.e(LOG_TAG, "Failed to add chat state listener");
			return;
		}
		
		// Listen for chat state message packets
		final AndFilter filter = new AndFilter(StanzaTypeFilter.MESSAGE, new StanzaExtensionFilter(ChatStateManager.NAMESPACE));
		// Filters messages carrying any chat state extension; handleChatState reads the element
		// name.
		m_connection.addAsyncStanzaListener((stanza) ->
		{
			// Prevent receiving for multiple users at the same time
			synchronized (SYNC_RECEIVE)
			{
				// Handle chat state message
				handleChatState(stanza);
			}
		}, filter);
	}
	
	/**
	 * Add delivery receipt listeners
	 */
	private void addDeliveryReceiptListener()
	{
		// Answers receipt requests from others and processes receipts for our own messages.
		if (m_connection == null)
		{
			Log.e(LOG_TAG, "Failed to add delivery receipt listener");
			return;
		}
		
		// Listen for delivery request message packets
		final AndFilter filter = new AndFilter(StanzaTypeFilter.MESSAGE, new StanzaExtensionFilter(new DeliveryReceiptRequest()));
		// Receipts are sent by hand because automatic mode is disabled in the static block; every
		// request is answered, echoing the stanza id it arrived with.
		m_connection.addAsyncStanzaListener((stanza) ->
		{
			// Prepare delivery receipt packet
			Jid from = stanza.getFrom();
			// The receipt goes back to the full sender JID.
			Message message = new Message(from);
			// The receipt carries the requesting stanza's id; for aJoy messages that is the
			// sender's message id.
			message.addExtension(new DeliveryReceipt(stanza.getStanzaId()));

			// Send delivery receipt
			m_connection.sendStanza(message);
		}, filter);
		
		// Listen for delivery receipt packets
		DeliveryReceiptManager deliveryManager = DeliveryReceiptManager.getInstanceFor(m_connection);
		// Receives receipts for our own messages; the receipt id is the stanza id we set, which is
		// the decimal message id.
		deliveryManager.addReceiptReceivedListener((from, to, receiptId, receipt) -> 
		{
			// Prevent receiving for multiple users at the same time
			synchronized (SYNC_RECEIVE)
			{
				// Handle delivery receipt
				handleDeliveryReceipt(from, receiptId, receipt);
			}
		});
	}
	
	/**
	 * Process incoming aJoy message and store it in database
	 * 
	 * @param message	Received message
	 */
	private void processMessage(XMPPMessage message) 
	{
		// Get user who sent this message
		Localpart localpart = message.getBase().getFrom().getLocalpartOrNull();
		// Messages whose sender has no local part cannot be assigned to a user and are dropped.
		if (localpart == null)
		{
			Log.e(LOG_TAG, "From part missing in message.");
			return;
		}
		
		// The sender's local part is the user name, which is also the phone number without "+".
		String userName = localpart.toString();
		
		// Prevent duplicate message processing
		if (isDuplicateMessage(message, userName))
		{
			// Dropped only when sender and stanza id both equal the last received message, as when
			// the same stanza arrives twice in a row.
			Log.i(LOG_TAG, "Duplicate message of user " + userName + " discarded");
			return;
		}
		
		// Determine chat
		AtomicBoolean groupCreated = new AtomicBoolean();
		// Finds or creates the group or contact chat; groupCreated reports whether a new group row
		// was inserted.
		DbChat chat = determineChatFromMessage(message, groupCreated);
		if (chat == null)
		{
			Log.e(LOG_TAG, "Failed to determine chat from message.");
			return;
		}
		
		// Reset status of user to active also for composing message
		if (chat.isGroupChat() == false)
		{
			// An incoming message ends the sender's typing state in a private chat; group chats
			// are left unchanged.
			if (BuddyStatus.getInstance(this).getStatusOfUser(userName) == UserStatus.COMPOSING)
				BuddyStatus.getInstance(this).setStatusOfUser(UserStatus.ACTIVE, userName, false);
		}
		
		// Create message data
		MsgData data = MsgDataFactory.createMsgDataFromXmppMessage(message);
		
		// Convert .mov to .mp4 for Android
		if (data.isOutOfBandMessage())
			convertQuicktimeVideo(data);
		
		// Store message
		DbStorage dbs = new DbStorage(this);
		
		// The message row is built from the parsed data and attached to the chat found above.
		DbMessage dbMessage = MsgDataFactory.createDbMessageForMsgData(this, data, chat.getChatId());
		// Uses the sender's send time from the message rather than the arrival time.
		dbMessage.setTime(message.getTimeSent());
		dbMessage.setOutbound(false);
		
		if (message.isGroupMessage())
		{
			// Group messages record the sender, since one chat holds messages from many users.
			dbMessage.setFromUser(userName);
		}
		
		boolean receivedOk = true;
		if (data.isOutOfBandMessage())
		{
			// The row is stored as RECEIVING first, so a failed or interrupted download leaves a
			// visible state that downloadMessage can retry.
			dbMessage.setStatus(Status.RECEIVING);
		}
		else
		{
			dbMessage.setStatus(Status.RECEIVED);
		}
		
		// Without a stored row, nothing else can be updated, so processing stops here.
		if (dbs.insertMessage(dbMessage) == false)
		{
			Log.e(LOG_TAG, "Failed to store incoming message.");
			return;
		}
		
		// Update chat
		chat.setTimeModified(new Date());
		// The unread count grows by one per stored message, e.g. from 2 to 3.
		chat.setNewMsgCount(chat.getNewMsgCount() + 1);
		// The chat points at the new message as its latest.
		chat.setLastMsgId(dbMessage.getMsgId());
		
		if (dbs.updateChat(chat) == false)
		{
			Log.e(LOG_TAG, "Failed to update chat for incoming message.");
			return;
		}
		
		// Get group def from user
		if (groupCreated.get())
		{
			// A group first seen through this message has only key and name, so its definition is
			// requested from the sender; event messages are excluded because they may carry the
			// definition themselves.
			if (message.getExtension().getContentType() != ContentType.EVENT)
			{
				requestGroupDefFromUser(userName, chat);
			}
		}
		
		// Download out-of-band file from server
		if (data.isOutOfBandMessage())
		{
			// Download out of band file
			String uri = data.getOutOfBandFileServer();
			// The local file path is resolved first; a null file is treated as a failed download.
			File file = StorageHelper.getOutOfBandFile(this, data.getOutOfBandFileLocal());
			// The download blocks this thread while SYNC_RECEIVE is held, so other inbound stanzas
			// wait until it finishes.
			if (file != null && FileDownload.download(uri, file.getPath()))
			{
				// Erase out of band file 
				if (FileErase.erase(uri) == false)
				{
					// The server copy is erased after a successful download; a failed erase is
					// only logged and the message still counts as received.
					Log.e(LOG_TAG, "Failed to erase out-of-band file from server.");
				}
				
				receivedOk = true;
			}
			else
			{
				Log.e(LOG_TAG, "Failed to download out-of-band file.");
				receivedOk = false;
			}
		}
		
		// Update receiving message
		if (receivedOk)
		{
			// The thumbnail is generated only after the file is on disk.
			dbMessage.setStatus(Status.RECEIVED);
			dbMessage.createThumbnailData(this, data.getPackageCover());
		}
		else
		{
			// A failed download leaves the message as REC_FAILED, which downloadMessage can later
			// retry.
			dbMessage.setStatus(Status.REC_FAILED);
		}
		
		if (dbs.updateMessage(dbMessage) == false)
		{
			Log.e(LOG_TAG, "Failed to store incoming message status.");
		}
		
		// Play tone
		if (m_soundReceived != null)
		{
			// The tone plays for failed downloads too, since the message itself arrived.
			m_soundReceived.play();
		}
		
		// Call event listener for event messages
		if (receivedOk)
		{
			// Events are applied only when the message, including any file, arrived completely.
			handleEventMessage(chat, dbMessage);
		}
	}
	
	/**
	 * Handle routed subscription presence 
	 */
	private void handleSubscriptionPresence(Stanza packet)
	{
		// Handle only subscribe status - rest handled by roster listener
		Presence presence = (Presence)packet;
		// Only subscribe presences are handled; other presence types are left to the roster
		// listener.
		if (presence.getType() == Type.subscribe)
		{
			Localpart localpart = presence.getFrom().getLocalpartOrNull();
			if (localpart == null)
				return;
			
			String user = localpart.toString();
			// The user name is turned into a stored number by prefixing "+", e.g. "12345" becomes
			// "+12345".
			String number = "+" + user;
			
			// Get contact associated to incoming number
			DbStorage dbs = new DbStorage(this);
			// Subscriptions from numbers not stored locally are ignored.
			DbNumber dbNumber = dbs.getNumber(number);
			
			// Both the roster and the contact updates below only happen for known numbers.
			if (dbNumber != null)
		    {
				// Get contact associated to mobile number
				DbContact dbContact = dbs.getContact(dbNumber.getContactId(), false);
				
				if (dbContact != null)
				{
					// Mark user as jabber user by storing the user name and id
					if (dbContact.isJabberUser() == false)
					{
						// The contact is marked as a chat user by storing which of its numbers
						// belongs to the account.
						dbContact.setJabberNumId(dbNumber.getNumberId());
						dbContact.setJabberNumber(dbNumber.getNumber());
						dbs.updateContact(dbContact);
					}
				}
				
				// Check if buddy is in roster
				RosterEntry entry = null;
				// When disconnected the entry stays null and the add below returns false.
				if (m_connection != null)
				{
					Roster roster = Roster.getInstanceFor(m_connection);
					// Roster entries are keyed by bare JID, so the resource of the sender is
					// dropped.
					entry = roster.getEntry(presence.getFrom().asBareJid());
				}
				
				// Add buddy to roster if buddy is not in roster
				if (entry == null)
				{
					String name = "";
					if (dbContact != null)
						name = dbContact.getName();
					// Unknown entries are added under the contact name, or an empty name when the
					// contact row is missing.
					addUserToRoster(presence.getFrom().asBareJid(), name);
				}
				else if (entry.getType() == ItemType.none || entry.getType() == ItemType.from)
				{
					// Allow buddy ("none") to see our presence updates by sending a new subscription request ("from")
					if (m_isConnected.get())
					{
						// For entries of type none or from, a subscribe back asks to see the
						// buddy's presence too.
						Presence subscribeRequest = new Presence(Presence.Type.subscribe);
				        subscribeRequest.setTo(presence.getFrom());
				        sendPacket(subscribeRequest);
					}
				}
		    }
		}
	}
	
	/**
	 * Handle send error from the server
	 * 
	 * @param 	context		Application context
	 * @param	xmppMessage	XMPP message with send error
	 * @param	fromReceive	TRUE if the error was received from the server
	 */
	private static void handleSendError(Context context, XMPPMessage xmppMessage, boolean fromReceive)
	{
		// Log error
		XMPPError error = xmppMessage.getBase().getError();
		// Static, so it only uses the passed context; it marks a failed outgoing message and its
		// per-recipient rows.
		if (error != null)
		{
			Log.e(LOG_TAG, "Server error=" + error.getConditionText() + " details=" + error.getDescriptiveText());
		}
	
		// Get user name of message recipient
		Localpart localpart;
		if (fromReceive)
		{
			// For a received error the failed recipient is the stanza's sender; for a local send
			// failure it is the recipient we addressed.
			localpart = xmppMessage.getBase().getFrom().getLocalpartOrNull();
		}
		else
		{
			localpart = xmppMessage.getBase().getTo().getLocalpartOrNull();
		}
		
		if (localpart == null)
		{
			return;
		}
		
		String userName = localpart.toString();
	
		// Get message ID
		String stanzaId = xmppMessage.getBase().getStanzaId();
		
		long msgId;
		try 
		{
			// Our stanza ids are decimal message ids set in createXMPPMessage; any other id, or
			// none, ends handling here.
			msgId = Integer.parseInt(stanzaId);
		}
		catch (Exception e)
		{
			// Message not from us, error packet has no stanza id
			return;
		}
		
		// Get message from database
		DbStorage dbs = new DbStorage(context);
		// Ids that parse but match no stored message are ignored.
		DbMessage dbMsg = dbs.getMessage(msgId);
		if (dbMsg == null)
		{
			return;
		}
	
		// Update send status of all clients
		List<DbSendStatus> lsSendStatus = dbs.getSendStatusList(msgId);
		for (DbSendStatus dbSendStatus : lsSendStatus)
		{
			// A local send failure marks every recipient row; a received error marks only the row
			// of the user who bounced it.
			if (!fromReceive || userName.equals(dbSendStatus.getToUser()))
			{
				// Update send status for recipient
				dbSendStatus.setStatus(Status.SEND_FAILED);
				
				if (fromReceive)
					dbSendStatus.setTime(xmppMessage.getTimeSent());
				
				dbs.updateSendStatus(dbSendStatus);
			}
		}
				
		// Update message status for recipient 
		dbMsg.setStatus(fromReceive ? Status.REC_FAILED : Status.SEND_FAILED);
		// A received error sets REC_FAILED on the message, a local failure SEND_FAILED.
		dbs.updateMessage(dbMsg);
	}
	
	/**
	 * Handle chat state message from other users
	 */
	private void handleChatState(Stanza packet)
	{
		// Get XMPP chat state
		ChatState chatState;
		// Reads the chat state element and maps it to COMPOSING or ACTIVE for the sender.
		try
		{
		    ExtensionElement elem = packet.getExtension(ChatStateManager.NAMESPACE);
		    String state = elem.getElementName();
		    // The element name is matched to a ChatState constant; a missing extension or unknown
		    // name falls back to active.
		    chatState = ChatState.valueOf(state);
		}
		catch (Exception e)
		{			
			Log.e(LOG_TAG, "Failed to decode chat state.");
			chatState = ChatState.active;
		}		
		
		// Convert chat state to local user state 
		UserStatus userStatus;
		// Only composing is shown as typing; paused, inactive and gone all count as active.
		if (chatState == ChatState.composing)
		{
			userStatus = UserStatus.COMPOSING;
		}
		else
		{
			userStatus = UserStatus.ACTIVE;
		}
		
		// Get user that composes chat message
		Localpart localpart = packet.getFrom().getLocalpartOrNull();
		if (localpart == null)
		{
			Log.e(LOG_TAG, "Failed to determine user of chat state message.");
			return;
		}
		
		// The status is stored under the bare user name, without domain or resource.
		String userName = localpart.toString();
		
		// Store new user status
		BuddyStatus.getInstance(this).setStatusOfUser(userStatus, userName, true);
	}
	
	/**
	 * Handle delivery receipt message from recipient
	 * 
	 * @param to			Recipient of the delivered message
	 * @param receiptId		Receipt Id
	 * @param receiptStanza	Receipt Stanza
	 */
	private void handleDeliveryReceipt(Jid to, String receiptId, Stanza receiptStanza)
	{
		// Get message to update from database
		long msgId;
		// Applies a receipt to the stored message whose id equals the receipt id.
		try
		{
			// Receipts whose id does not parse as a number cannot be ours and are ignored.
			msgId = Integer.parseInt(receiptId);
		}
		catch (Exception e)
		{
			// Message receipt not from us
			return;
		}
		
		DbStorage dbs = new DbStorage(this);
		DbMessage dbMsg = dbs.getMessage(msgId);
		if (dbMsg == null)
		{
			// Message receipt not from us
			return;
		}
		
		// Update send status
		DbChat chat = dbs.getChat(dbMsg.getChatId());
	
		// A private chat, or a message whose chat is gone, counts as delivered with its first
		// receipt.
		if (chat == null || chat.isGroupChat() == false)
		{
			// Update status
			dbMsg.setStatus(Status.DELIVERED);
		}
		else
		{
			// Get user name of message recipient
			Localpart localpart = to.getLocalpartOrNull();
			// In a group the receipt's sender identifies which recipient row to update.
			if (localpart != null)
			{
				String userName = localpart.toString();
				
				// Get send status of recipient
				DbSendStatus dbSendStatus = dbs.getSendStatus(dbMsg.getMsgId(), userName);
				// Without a recipient row, such as for a message sent to one member only, the
				// whole message counts as delivered.
				if (dbSendStatus != null)
				{
					// Get time of delivery
					DelayInformation delayInfo = DelayInformation.from(receiptStanza);
					Date delayTime;
					// The delivery time is the receipt's delay stamp when it carries one,
					// otherwise the arrival time.
					if (delayInfo == null)
					{
						delayTime = new Date();
					}
					else
					{
						delayTime = delayInfo.getStamp();
						
						// Limit delivery time to now
						Date now = new Date();
						// A stamp later than now, for example from an unsynchronised clock, is cut
						// to now.
						if (delayTime.after(now))
						{
							delayTime = now;
						}
					}
					
					// Update send status for recipient
					dbSendStatus.setTime(delayTime);
					dbSendStatus.setStatus(Status.DELIVERED);
					dbs.updateSendStatus(dbSendStatus);
						
					// Update status and increment counter
					dbMsg.incrementCountDelivered();
				
					// Determine if message is delivered to all users in group
					int count = dbs.getSendStatusCount(dbMsg.getMsgId());
					// Delivered once receipts match the number of recipient rows, e.g. with 3 rows
					// the third receipt makes 3 == 3.
					if (dbMsg.getCountDelivered() == count)
					{
						dbMsg.setStatus(Status.DELIVERED);
					}
				}
				else
				{
					// Update status
					dbMsg.setStatus(Status.DELIVERED);
				}
			}
		}
		
		// The message is written back in every branch, including group receipts that only raised
		// the count.
		dbs.updateMessage(dbMsg);
	}
	
	/**
	 * Handle event message
	 * 
	 * @param chat		Chat where this message is received
	 * @param message	Message to handle
	 */
	private void handleEventMessage(DbChat chat, DbMessage message)
	{
		// Non-event messages and events for chats without a stored group are ignored.
		if (message.getContentType() != ContentType.EVENT)
			return;
		
		DbStorage dbs = new DbStorage(this);
		// A private chat's group id matches no group, so its events stop here.
		DbGroup dbGroup = dbs.getGroup(chat.getGroupId());
		if (dbGroup == null)
			return;
		
		// Handle event according to event type
		MsgDataEvent event = (MsgDataEvent)message.getContent();
		switch (event.getEventType())
		{
			// A full definition replaces the stored group: image, metadata and the complete
			// occupant list.
			case NEW_GROUP_DEF:
			case SET_GROUP_DEF:
			{
				// Remove existing file
				dbGroup.deleteImageFile(this);				
				
				// Get group image if specified
				String image = null;
				// A new image is stored under the group key, e.g. key "k1" gives "k1.jpg"; without
				// an image the group image becomes null.
				if (event.isOutOfBandMessage())
				{
					// Get image file name
					image = event.getKey() + ".jpg";
					
					// Copy file from application storage to data storage
					File sourceFile = StorageHelper.getOutOfBandFile(this, event.getOutOfBandFileLocal());
					// The downloaded file is copied into group storage; a failed copy is logged
					// but the file name is still stored.
					if (StorageHelper.copyFile(sourceFile, StorageHelper.getGroupFile(this, image)) == false)
					{
						String srcPath = (sourceFile != null ? sourceFile.getPath() : "NULL");
						Log.e(LOG_TAG, "Failed to copy group image file " + srcPath);
					}
				}
				
				// Store group notification parameters
				dbGroup.setTimeCreated(event.getCreationTime());
				// Creator, key and name are overwritten with the values from the event.
				dbGroup.setCreator(event.getCreator());
				dbGroup.setKey(event.getKey());
				dbGroup.setName(event.getName());
				dbGroup.setImage(image);
				
				dbs.updateGroup(dbGroup);
				
				// Store group occupants
				List<DbOccupant> lsOccupant = dbs.getOccupantList(dbGroup.getGroupId());
				// Existing occupants are deleted first, so the event's user list becomes the new
				// list.
				for (DbOccupant occupant : lsOccupant)
				{
					dbs.deleteOccupant(occupant.getOccupantId());
				}
				
				for (String user : event.getUsers())
				{
					DbOccupant occupant = new DbOccupant(dbGroup.getGroupId(), user, false);
					
					// A user is admin when listed among the event's admins; users missing from the
					// user list are not added even if they are admins.
					for (String admin : event.getAdmins())
					{
						if (admin.equals(user))
						{
							occupant.setIsAdmin(true);
							break;
						}
					}
					
					dbs.insertOccupant(occupant);
				}
				
				// Update chat
				chat.setTimeModified(new Date());
				dbs.updateChat(chat);
				
				// Refresh relevant users in dictionary
				UserDictionary.getInstance().refreshUsers(this, event.getUsers());
				
				break;
			}
			// Another member asked for the definition, so ours is sent back as SET_GROUP_DEF.
			case GET_GROUP_DEF:
			{
				// Get image URI from image file 
				Uri image = null;
				// The image is passed as a file URI when the group has one; otherwise the event
				// carries none.
				if (dbGroup.getImage() != null)
				{
					File imgFile = StorageHelper.getGroupFile(this, dbGroup.getImage());
					if (imgFile != null)
						image = Uri.fromFile(imgFile);
				}
				
				// Get group occupants
				List<DbOccupant> lsOccupant = dbs.getOccupantList(dbGroup.getGroupId());
				
				List<String> lsUser = new ArrayList<String>();
				List<String> lsAdmin = new ArrayList<String>();
				
				for (DbOccupant occupant : lsOccupant)
				{
					lsUser.add(occupant.getUser());
					if (occupant.getIsAdmin())
						lsAdmin.add(occupant.getUser());
				}
				
				// Send all group data
				MsgDataEvent groupAll = new MsgDataEvent(this, EventType.SET_GROUP_DEF, dbGroup.getCreator(), dbGroup.getName(), 
					dbGroup.getKey(), image, lsAdmin, lsUser);
				// The original creation time is sent along, not the time of this reply.
				groupAll.setCreationTime(dbGroup.getTimeCreated());
				
				// Counted as a send so a teardown waits for the reply.
				m_cntSending.incrementAndGet();
				if (groupAll.isOutOfBandMessage())
				{
					// Passing the requester as toUser sends the reply only to them rather than to
					// the whole group.
					sendAndStoreOutOfBandMessage(null, groupAll, chat, message.getFromUser());
				}
				else
				{
					sendAndStoreInbandMessage(null, groupAll, chat, message.getFromUser());
				}
				
				m_cntSending.decrementAndGet();
				
				break;
			}
			// Only the name changes; occupants and image stay as stored.
			case SET_GROUP_NAME:
			{
				// Store group name
				dbGroup.setName(event.getName());
				dbs.updateGroup(dbGroup);
				
				// Update chat
				chat.setTimeModified(new Date());
				dbs.updateChat(chat);
				
				break;
			}
			// Like the image part of a full definition, but the file name comes from our stored
			// group key.
			case SET_GROUP_IMAGE:
			{
				// Remove existing file
				dbGroup.deleteImageFile(this);				
				
				// Get group image if specified
				String image = null;
				if (event.isOutOfBandMessage())
				{
					// Get image file name
					image = dbGroup.getKey() + ".jpg";
					
					// Copy file from application storage to data storage
					File sourceFile = StorageHelper.getOutOfBandFile(this, event.getOutOfBandFileLocal());
					// A failed copy is logged and the file name is still stored.
					if (StorageHelper.copyFile(sourceFile, StorageHelper.getGroupFile(this, image)) == false)
					{
						String srcPath = (sourceFile != null ? sourceFile.getPath() : "NULL");
						Log.e(LOG_TAG, "Failed to copy group image file " + srcPath);
					}
				}
				
				// Store new group image
				dbGroup.setImage(image);
				dbs.updateGroup(dbGroup);
				
				// Update chat
				chat.setTimeModified(new Date());
				dbs.updateChat(chat);
				
				break;
			}
			// Occupants named in the admins list become admins; existing admins are never demoted
			// here.
			case ADD_GROUP_ADMIN:
			{
				// Get group occupants
				List<DbOccupant> lsOccupant = dbs.getOccupantList(dbGroup.getGroupId());
				for (DbOccupant occupant : lsOccupant)
				{
					// Set occupant to administrator
					for (String admin : event.getAdmins())
					{
						if (admin.equals(occupant.getUser()))
						{
							occupant.setIsAdmin(true);
							
							dbs.updateOccupant(occupant);
							
							break;
						}
					}
				}
				
				break;
			}
			// Users not yet in the group are inserted as non-admin occupants; existing ones are
			// left unchanged.
			case ADD_GROUP_USER:
			{
				// Get group occupants
				List<DbOccupant> lsOccupant = dbs.getOccupantList(dbGroup.getGroupId());
				
				// Add new occupants to list 
				for (String newUser : event.getUsers())
				{
					// Check for new user
					boolean isNewUser = true;
					for (DbOccupant occupant : lsOccupant)
					{
						if (newUser.equals(occupant.getUser()))
						{
							isNewUser = false;
							break;
						}
					}
					
					// Duplicate names in the event are only checked against the list read before
					// the loop.
					if (isNewUser)
					{
						DbOccupant occupant = new DbOccupant(dbGroup.getGroupId(), newUser, false);
						dbs.insertOccupant(occupant);
					}
					
					// Check if current user has been added
					if (newUser.equals(getMyUserID()))
					{
						// Reset push notification
						dbGroup.setPushMode(DbGroup.PushModeType.ON);
						// When we are the added user, push notifications for the group are turned
						// back on and unmuted.
						dbGroup.setPushMute(false);
						dbGroup.setPushCustom(false);
						
						dbs.updateGroup(dbGroup);
					}
				}
				
				// Refresh new users in dictionary
				UserDictionary.getInstance().refreshUsers(this, event.getUsers());
				
				break;
			}
			// Removal and leaving are handled alike: each named user's occupant row is deleted.
			case REM_GROUP_USER:
			case LEAVE_GROUP:
			{
				// Get group occupants
				List<DbOccupant> lsOccupant = dbs.getOccupantList(dbGroup.getGroupId());
				
				// Remove deleted occupants from list 
				for (String delUser : event.getUsers())
				{
					for (DbOccupant occupant : lsOccupant)
					{
						// Remove occupant from list
						if (delUser.equals(occupant.getUser()))
						{
							dbs.deleteOccupant(occupant.getOccupantId());
							
							// Check if current user has left or been removed
							if (delUser.equals(getMyUserID()))
							{
								// Reset push notification
								dbGroup.setPushMode(DbGroup.PushModeType.OFF);
								// When we are the removed user, push notifications for the group
								// are turned off and muted.
								dbGroup.setPushMute(true);
								dbGroup.setPushCustom(false);
								
								dbs.updateGroup(dbGroup);
							}
							
							break;
						}
					}
				}
				
				break;
			}
		}
	}
	
	/**
	 * Determine chat for received message
	 * 
	 * @param message		Received message
	 * @param groupCreated	TRUE if group was created because of message
	 * @return				Chat of message on success, NULL otherwise
	 */
	private DbChat determineChatFromMessage(XMPPMessage message, AtomicBoolean groupCreated)
	{
		// Group messages are matched by group key, private ones by the sender's number; missing
		// rows are created and any failed insert returns null.
		groupCreated.set(false);
		DbStorage dbs = new DbStorage(this);
		
		if (message.isGroupMessage())
		{
			// Get or create group
			DbGroup dbGroup = dbs.getGroupForKey(message.getExtension().getGroupKey());
			// An unknown key creates a group holding only key and name until a definition arrives.
			if (dbGroup == null)
			{
				dbGroup = new DbGroup();
				dbGroup.setKey(message.getExtension().getGroupKey());
				dbGroup.setName(message.getExtension().getGroupName());
				
				if (dbs.insertGroup(dbGroup) == false)
					return null;
				
				// Set only when a group row was inserted, which makes processMessage ask for the
				// definition.
				groupCreated.set(true);
			}
			
			// Get or create chat
			DbChat dbChat = dbs.getChatForGroup(dbGroup.getGroupId());
			// A group without a chat row gets one, for instance after the chat was deleted
			// locally.
			if (dbChat == null)
			{
				dbChat = new DbChat();
				dbChat.setGroupId(dbGroup.getGroupId());
				
				if (dbs.insertChat(dbChat) == false)
					return null;
			}
			
			return dbChat;
		}
		else 
		{
			// Get user who sent this message
			Localpart localpart = message.getBase().getFrom().getLocalpartOrNull();
			// Without a local part no number can be derived, so no chat is found.
			if (localpart == null)
				return null;
			
			String userName = localpart.toString();
			// The sender's user name with "+" prefixed is looked up as a stored number.
			String number = "+" + userName;
			
			// Get or create contact
			DbNumber dbNumber = dbs.getNumber(number);
			// An unknown sender gets a new contact named after the number, a number row with an
			// empty label and the chat user fields filled in.
			if (dbNumber == null)
			{
				// Insert new contact including first number
				DbContact dbContact = new DbContact(number);
				if (dbs.insertContact(dbContact) == false)
					return null;
				
				// The number row can only be created after the contact insert, which supplies the
				// contact id.
				dbNumber = new DbNumber(dbContact.getContactId(), "", number);
				if (dbs.insertNumber(dbNumber) == false)
					return null;
				
				// Write jabber user name and id back to contact
				dbContact.setJabberNumId(dbNumber.getNumberId());
				dbContact.setJabberNumber(dbNumber.getNumber());
				if (dbs.updateContact(dbContact) == false)
					return null;
				
				// Lookup nickname from Vcard
				String nickname = lookupNickname(userName);
				// Null means the vCard lookup failed, so the new contact is neither renamed nor
				// added to the roster; an empty nickname keeps the number as name but still adds
				// it.
				if (nickname != null)
				{
					// Update contact name
					if (nickname.length() > 0)
					{
						// The nickname replaces the number as the contact name.
						dbContact.setName(nickname);
						dbs.updateContact(dbContact);
					}
					
					// Add contact to roster
					addUserToRoster(dbContact.getJabberUser(), dbContact.getName());
				}
			}
			
			// Get or create chat
			DbChat dbChat = dbs.getChatForContact(dbNumber.getContactId());
			// An existing contact without a chat gets a new one, so every message has a chat.
			if (dbChat == null)
			{
				dbChat = new DbChat();
				dbChat.setContactId(dbNumber.getContactId());
				
				if (dbs.insertChat(dbChat) == false)
					return null;
			}			
			
			return dbChat;
		}
	}
	
	/**
	 * Request group definition from user
	 * 
	 * @param sender	Sender of message
	 * @param chat		Group chat
	 */
	private void requestGroupDefFromUser(String sender, DbChat chat)
	{
		// Request group def
		MsgDataEvent event = new MsgDataEvent(EventType.GET_GROUP_DEF);
		
		// Counted as a send; the request goes in-band only to the given sender.
		m_cntSending.incrementAndGet();
		sendAndStoreInbandMessage(null, event, chat, sender);
		m_cntSending.decrementAndGet();
	}
	
	/**
	 * Download out-of-band file from server for message to download
	 * 
	 * @param message	Message to download
	 * @return			TRUE if success
	 */
	private boolean downloadAndStoreMessage(DbMessage message) 
	{
		// Create message data
		MsgData data = MsgDataFactory.createMsgDataFromDbMessage(message);
		// Only messages with an out-of-band file can be downloaded; others return false at once.
		if (data.isOutOfBandMessage() == false)
			return false;
		
		// Initialize receiving state
		DbStorage dbs = new DbStorage(this);
		// RECEIVING is stored before the download, as in processMessage.
		message.setStatus(Status.RECEIVING);
		if (dbs.updateMessage(message) == false)
		{
			Log.e(LOG_TAG, "Failed to store download message status.");
			return false;
		}
		
		// Download out of band file
		boolean receivedOk = true;
		
			String uri = data.getOutOfBandFileServer();
			File file = StorageHelper.getOutOfBandFile(this, data.getOutOfBandFileLocal());
			// Same download and erase sequence as in processMessage; an erase failure does not
			// count as a failed download.
			if (file != null && FileDownload.download(uri, file.getPath()))
			{
				// Erase out of band file 
				if (FileErase.erase(uri) == false)
				{
					Log.e(LOG_TAG, "Failed to erase out-of-band file from server.");
				}
				
				receivedOk = true;
			}
			else
			{
				Log.e(LOG_TAG, "Failed to download out-of-band file.");
				receivedOk = false;
			}
		
		// Update receiving message
		if (receivedOk)
		{
			message.setStatus(Status.RECEIVED);
			message.createThumbnailData(this, data.getPackageCover());
		}
		else
		{
			message.setStatus(Status.REC_FAILED);
		}
		
		if (dbs.updateMessage(message) == false)
		{
			Log.e(LOG_TAG, "Failed to store incoming message status.");
		}
		
		// Execute optional actions
		if (receivedOk)
		{
			// Play tone
			if (m_soundReceived != null)
			{
				m_soundReceived.play();
			}
			
			// Call event listener for event messages
			if (message.getContentType() == ContentType.EVENT)
			{
				// The content is rebuilt from the updated row before the event is applied.
				message.setContent(MsgDataFactory.createMsgDataFromDbMessage(message));
				DbChat chat = dbs.getChat(message.getChatId());
				if (chat != null)
					handleEventMessage(chat, message);
			}
		}
		
		return receivedOk;
	}
	
	/**
	 * Send message to recipient(s) and store message in database
	 * 
	 * @param message		Message to send
	 * @param data			Message data
	 * @param chatId		Recipient chat
	 * @param toUser		Recipient user name
	 * @return				Send result
	 */
	private SendResult sendAndStoreMessage(DbMessage message, MsgData data, long chatId, String toUser)
	{
		// Determine chat for sending
		DbStorage dbs = new DbStorage(this);
		// An unknown chat id ends the send before anything is stored.
		DbChat chat = dbs.getChat(chatId);
		if (chat == null)
		{
			Log.e(LOG_TAG, "Data invalid or failed to determine chat.");
			return SendResult.FATAL_ERROR;
		}
		
		// Create message data if not passed
		if (data == null)
			data = MsgDataFactory.createMsgDataFromDbMessage(message);
		
		// Send message
		if (data.isOutOfBandMessage())
		{
			// Out-of-band data takes the upload path; everything else is sent inline.
			return sendAndStoreOutOfBandMessage(message, data, chat, toUser);
		}
		else
		{
			return sendAndStoreInbandMessage(message, data, chat, toUser);
		}
	}
	
	/**
	 * Send in-band message to recipient(s) and store message in database
	 * 
	 * @param message		Message to send
	 * @param data			Message data
	 * @param chat			Recipient chat
	 * @param toUser		Recipient user name
	 * @return				Send result
	 */
	private SendResult sendAndStoreInbandMessage(DbMessage message, MsgData data, DbChat chat, String toUser)
	{
		// A group chat needs its group row for the key, name and occupants; a missing group is
		// fatal.
		DbStorage dbs = new DbStorage(this);
		DbGroup dbGroup = null;
		if (chat.isGroupChat())
		{
			dbGroup = dbs.getGroup(chat.getGroupId());
			if (dbGroup == null)
			{
				Log.e(LOG_TAG, "Failed to get group from database");
				return SendResult.FATAL_ERROR;
			}
		}
		
		// Create or update message
		if (message == null)
		{
			// Create message for in-band data
			message = MsgDataFactory.createDbMessageForMsgData(this, data, chat.getChatId());
			// A null message means a new outgoing row; group rows also record us as sender and
			// start with zero deliveries.
			message.setOutbound(true);
			if (chat.isGroupChat())
			{
				message.setFromUser(getMyUserID());
				message.setCountDelivered(0);
			}
			// In-band messages are stored as SENT before sending; a failed send rewrites them
			// through handleSendError.
			message.setStatus(Status.SENT);
			
			// Store message
			if (dbs.insertMessage(message) == false)
			{
				Log.e(LOG_TAG, "Failed to store outgoing in-band message.");
				return SendResult.FATAL_ERROR;
			}
				
			// Create send status of message
			if (dbGroup != null && toUser == null)
				createGroupSendStatus(dbGroup, message, Status.SENT);
			
			// Update chat
			chat.setTimeModified(new Date());
			chat.setLastMsgId(message.getMsgId());
			
			if (dbs.updateChat(chat) == false)
			{
				Log.e(LOG_TAG, "Failed to update chat for outgoing in-band message.");
				return SendResult.FATAL_ERROR;
			}
		}
		else
		{
			// Store message
			message.setStatus(Status.SENT);
			// A resend rewrites the status and replaces the recipient rows with fresh SENT rows.
			if (dbs.updateMessage(message) == false)
			{
				Log.e(LOG_TAG, "Failed to store outgoing in-band message.");
				return SendResult.FATAL_ERROR;
			}
			
			// Update send status of message
			if (chat.isGroupChat() && toUser == null)
				updateGroupSendStatus(dbGroup, message, Status.SENT, true);
		}
		
		// Create XMPP message
		XMPPMessage xmppMessage = createXMPPMessage(data, message, chat, dbGroup, toUser);
		if (xmppMessage == null)
		{
			Log.e(LOG_TAG, "Failed to create outgoing in-band XMPP message");
			return SendResult.FATAL_ERROR;
		}
		
		// Send in-band message
		boolean result = true;
		// A group-wide send goes to each occupant separately; a private chat or a single member
		// gets one stanza.
		if (chat.isGroupChat() && toUser == null)
		{
			result = broadcastMessage(xmppMessage, dbGroup);
		}
		else
		{
			result = sendPacket(xmppMessage.getBase());
		}
		
		if (result == false)
		{
			Log.e(LOG_TAG, "Failed to send in-band message");
			
			// A failed send marks the message and all its recipient rows as SEND_FAILED.
			handleSendError(this, xmppMessage, false);
			
			return SendResult.FATAL_ERROR;
		}
		
		return SendResult.SUCCESS;
	}
	
	/**
	 * Send out of band message to recipient(s) and store message in database
	 * 
	 * @param message		Message to send
	 * @param data			Message data
	 * @param chat			Recipient chat
	 * @param toUser		Recipient user name
	 * @return				Send result
	 */
	private SendResult sendAndStoreOutOfBandMessage(DbMessage message, MsgData data, DbChat chat, String toUser)
	{
		DbStorage dbs = new DbStorage(this);
		DbGroup dbGroup = null;
		if (chat.isGroupChat())
		{
			dbGroup = dbs.getGroup(chat.getGroupId());
			if (dbGroup == null)
			{
				Log.e(LOG_TAG, "Failed to get group from database");
				return SendResult.FATAL_ERROR;
			}
		}
		
		// Create new outgoing message 
		String uri = null;
		// New out-of-band messages are checked and copied into app storage before any row is
		// written, so a rejected file leaves nothing behind.
		if (message == null)
		{
			// Check if out of band file limit is exceeded
			if (checkOutOfBandData(data) == false)
			{
				Log.i(LOG_TAG, "Out-of-band data check failed.");
				return SendResult.DATA_INVALID;
			}
			
			// Store out of band file
			uri = storeOutOfBandFile(this, data);
			// The path returned is the copy the upload reads from.
			if (uri == null)
			{
				Log.e(LOG_TAG, "Failed to store outgoing out-of-band file.");
				return SendResult.FATAL_ERROR;
			}
			
			// Create message for out-of-band data
			message = MsgDataFactory.createDbMessageForMsgData(this, data, chat.getChatId());
			message.setOutbound(true);
			if (chat.isGroupChat())
			{
				message.setFromUser(getMyUserID());
				message.setCountDelivered(0);
			}
			// Stored as SENDING, since the upload may take long; SENT follows only after upload
			// and send.
			message.setStatus(Status.SENDING);
				
			// Store message
			if (dbs.insertMessage(message) == false)
			{
				Log.e(LOG_TAG, "Failed to store outgoing out-of-band message.");
				return SendResult.FATAL_ERROR;
			}
					
			// Create send status of message
			if (dbGroup != null && toUser == null)
				createGroupSendStatus(dbGroup, message, Status.SENDING);
				
			// Update chat
			chat.setTimeModified(new Date());
			chat.setLastMsgId(message.getMsgId());
			
			if (dbs.updateChat(chat) == false)
			{
				Log.e(LOG_TAG, "Failed to update chat for outgoing out-of-band message.");
				return SendResult.FATAL_ERROR;
			}
		}
		else
		{
			// Find stored outgoing out-of-band file
			File file = StorageHelper.getOutOfBandFile(this, data.getOutOfBandFileLocal());
			// A resend reuses the file copied earlier; a missing copy is fatal.
			if (file == null || file.exists() == false)
			{
				Log.e(LOG_TAG, "Failed to find outgoing out-of-band file.");
				return SendResult.FATAL_ERROR;
			}
			
			// The upload source is the stored local file path.
			uri = file.getPath();
			
			// Update message
			message.setStatus(Status.SENDING);
			if (dbs.updateMessage(message) == false)
			{
				Log.e(LOG_TAG, "Failed to store outgoing out-of-band message.");
				return SendResult.FATAL_ERROR;
			}
			
			// Update send status of message
			if (chat.isGroupChat() && toUser == null)
				updateGroupSendStatus(dbGroup, message, Status.SENDING, true);
		}
		
		// Create XMPP message
		XMPPMessage xmppMessage = createXMPPMessage(data, message, chat, dbGroup, toUser);
		if (xmppMessage == null)
		{
			Log.e(LOG_TAG, "Failed to create outgoing out-of-band XMPP message");
			return SendResult.FATAL_ERROR;
		}
		
		// Get recipient count for the upload
		int receiverCount = 0;
		// Group-wide sends pass the number of other occupants to the upload, e.g. 5 occupants give
		// 4; private sends pass 0.
		if (chat.isGroupChat() && toUser == null)
		{
			receiverCount = dbs.getOccupantList(dbGroup.getGroupId()).size();
			receiverCount--;		// Don't count ourself
		}
		
		// Upload out of band file
		if (FileUpload.upload(uri, data.getOutOfBandFileServer(), receiverCount) == false)
		{
			// The message is marked failed before returning when the upload fails, and no stanza
			// is sent.
			handleSendError(this, xmppMessage, false);
			
			Log.e(LOG_TAG, "Failed to upload out-of-band file.");
			return SendResult.UPLOAD_FAILED;
		}
		
		// Send out of band message
		boolean result = true;
		if (chat.isGroupChat() && toUser == null)
		{
			result = broadcastMessage(xmppMessage, dbGroup);
		}
		else
		{
			result = sendPacket(xmppMessage.getBase());
		}
		
		if (result == false)
		{
			Log.e(LOG_TAG, "Failed to send out-of-band message");
			
			handleSendError(this, xmppMessage, false);
			
			return SendResult.FATAL_ERROR;
		}
		
		// Update message
		message.setStatus(Status.SENT);
		// Recipient rows are updated in place to SENT, without the delete and reinsert used for a
		// resend.
		if (chat.isGroupChat() && toUser == null)
			updateGroupSendStatus(dbGroup, message, Status.SENT, false);
		
		if (dbs.updateMessage(message) == false)
		{
			Log.e(LOG_TAG, "Failed to update outgoing out-of-band message status.");
			return SendResult.NOT_UPDATED;
		}
		
		return SendResult.SUCCESS;
	}
	
	/**
	 * Create XMPP message for message data
	 * 
	 * @param data		Message data
	 * @param message	Message object
	 * @param chat		Send chat
	 * @param group		Send group
	 * @param toUser	Recipient when specified
	 * @return			XMPP message
	 */
	private XMPPMessage createXMPPMessage(MsgData data, DbMessage message, DbChat chat, DbGroup group, String toUser)
	{
		// The stanza id becomes the message id, which receipts and error stanzas echo back for
		// matching.
		XMPPMessage xmppMessage = MsgDataFactory.createXmppMessageForMsgData(this, data);
		xmppMessage.getBase().setStanzaId(Long.toString(message.getMsgId()));
		
		// Create send packet
		Jid from = getFromJID();
		Jid to;
		// For groups the To address is the named member, or a placeholder that broadcastMessage
		// replaces per occupant.
		if (chat.isGroupChat())
		{
			// Broadcast message to all group users sequentially
			to = getToJIDGroup(toUser);
		}
		else
		{
			// Private chats address the contact's chat user name at the service domain.
			to = getToJIDPrivate(chat);
		}
		
		// A JID that cannot be built, or a missing contact, makes the whole send fail.
		if (from == null || to == null)
		{
			return null;
		}
		
		xmppMessage.getBase().setFrom(from);
		xmppMessage.getBase().setTo(to);
		
		// Set group properties
		if (chat.isGroupChat())
		{
			// Group key and name travel with every group message, so receivers can find or create
			// the group.
			xmppMessage.getExtension().setGroupKey(group.getKey());
			xmppMessage.getExtension().setGroupName(group.getName());
		}
		
		// Add request for delivery receipt
		DeliveryReceiptRequest.addTo(xmppMessage.getBase());
		
		return xmppMessage;
	}
	
	/**
	 * Create send states for all users of group except for sender
	 * 
	 * @param group		Recipient group
	 * @param dbMsg		Outgoing message
	 * @param state		Initial send status
	 */
	private void createGroupSendStatus(DbGroup group, DbMessage dbMsg, Status state)
	{
		// One row per occupant other than the sender; insert failures are logged and the remaining
		// rows still go in.
		DbStorage dbs = new DbStorage(this);
		
		List<DbOccupant> lsOccupant = dbs.getOccupantList(group.getGroupId());
		for (DbOccupant occupant : lsOccupant)
		{
			// The sender is recognised by the message's from user, which is set to our user id for
			// group messages.
			if (occupant.getUser().equals(dbMsg.getFromUser()) == false)
			{
				DbSendStatus dbSendStatus = new DbSendStatus(dbMsg.getMsgId(), occupant.getUser(), state);
				if (dbs.insertSendStatus(dbSendStatus) == false)
				{
					Log.e(LOG_TAG, "createGroupSendStatus failed to insert send status");
				}
			}
		}
	}
	
	/**
	 * Update send states for all users of group except for sender
	 * 
	 * @param group			Recipient group
	 * @param dbMsg			Outgoing message
	 * @param status		New send status
	 * @param removeOld		TRUE if old status must be deleted
	 */
	private void updateGroupSendStatus(DbGroup group, DbMessage dbMsg, Status status, boolean removeOld)
	{
		// With removeOld the rows are rebuilt from the current occupants, picking up membership
		// changes since the first attempt; otherwise existing rows only get the new status.
		DbStorage dbs = new DbStorage(this);
		
		// Get send status's list
		List<DbSendStatus> lsSendStatus = dbs.getSendStatusList(dbMsg.getMsgId());
			
		if (removeOld)
		{
			// Delete old send status's
			for (DbSendStatus sendStatus : lsSendStatus)
			{
				if (dbs.deleteSendStatus(sendStatus.getSendStatusId()) == false)
				{
					Log.e(LOG_TAG, "updateGroupSendStatus failed to delete send status");
				}
			}
				
			// Insert current send status's
			List<DbOccupant> lsOccupant = dbs.getOccupantList(group.getGroupId());
			for (DbOccupant occupant : lsOccupant)
			{
				if (occupant.getUser().equals(dbMsg.getFromUser()) == false)
				{
					DbSendStatus dbSendStatus = new DbSendStatus(dbMsg.getMsgId(), occupant.getUser(), status);
					if (dbs.insertSendStatus(dbSendStatus) == false)
					{
						Log.e(LOG_TAG, "updateGroupSendStatus failed to insert send status");
					}
				}
			}
		}
		else
		{
			// Update existing send status's
			for (DbSendStatus sendStatus : lsSendStatus)
			{
				// Existing rows all get the same status regardless of their previous value.
				sendStatus.setStatus(status);
				if (dbs.updateSendStatus(sendStatus) == false)
				{
					Log.e(LOG_TAG, "updateGroupSendStatus failed to update send status");
				}
			}
		}
	}
	
	/**
	 * Broadcast message to group by sending the message to each group user separately 
	 * 
	 * @param xmppMessage	XMPP message to send
	 * @param group			Recipient group
	 * @return				TRUE of success
	 */
	private boolean broadcastMessage(XMPPMessage xmppMessage, DbGroup group)
	{
		// Get out-of-band file path parts
		boolean isOutOfBand = (xmppMessage.getExtension().getOutOfBand().isEmpty() == false);
		
		// Each recipient gets its own file name: the out-of-band name is split at the last dot,
		// e.g. "x.jpg" gives "x" and "jpg", and recipients get "x-1.jpg", "x-2.jpg" and so on.
		String path = "";
		String extn = "";
		if (isOutOfBand)
		{
			String oobFile = xmppMessage.getExtension().getOutOfBand();
			int dotIndex = oobFile.lastIndexOf(".");
			path = oobFile.substring(0, dotIndex);
			extn = oobFile.substring(dotIndex + 1);
		}
		
		// Get list of occupants
		String myUser = getMyUserID();
		List<DbOccupant> lsOccupant = new DbStorage(this).getOccupantList(group.getGroupId());
		// A missing occupant list fails the broadcast before anything is sent.
		if (lsOccupant == null)
			return false;
		
		// Send message to all occupants of group
		int cntMessage = 0;
		for (DbOccupant occupant : lsOccupant)
		{
			// Check if receiver is self
			if (myUser.equals(occupant.getUser()))
				continue;
			
			// Send packet for each user
			XMPPMessage xmppMessageTo = new XMPPMessage(xmppMessage);
			
			// Each copy gets the occupant's JID; an unparsable name stops the broadcast, leaving
			// earlier copies already sent.
			Jid to = createJid(occupant.getUser() + "@" + XMPP_SERVICE);
			if (to == null)
				return false;
				
			xmppMessageTo.getBase().setTo(to);
			
			// Set out-of-band file
			if (isOutOfBand)
			{
				// The counter rises only for out-of-band messages, numbering files from 1 in
				// occupant order.
				cntMessage++;
				String oobFile = path + "-" + cntMessage + "." + extn;
				xmppMessageTo.getExtension().setOutOfBand(oobFile);
			}
			
			// The first failed send stops the loop, and later occupants do not receive the
			// message.
			if (sendPacket(xmppMessageTo.getBase()) == false)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Send stanza packet to recipient
	 * 
	 * @param stanza	Stanza packet to send
	 * @return			TRUE if success
	 */
	private boolean sendPacket(Stanza stanza) 
	{
		// Every outgoing stanza passes through here; nothing is sent before the authenticated
		// callback set the flag.
		if (m_isConnected.get() == false || m_connection == null) 
		{
			Log.e(LOG_TAG, "Failed to send package - no connection");
			return false;
		}
		
		try
		{
			// Exceptions from Smack are turned into false, so callers only see success or failure.
			m_connection.sendStanza(stanza);
			
			return true;
		} 
		catch (Exception e) 
		{
			Log.e(LOG_TAG, "Failed to send package - " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Send presence probes to all users of roster on resumed connection
	 */
	private void sendPresenceProbes()
	{
		Log.d(LOG_TAG, "Presence probes are sent...");
		
		// Only entries subscribed to, of type to or both, are probed, since only those would
		// answer with their presence.
		Roster roster = Roster.getInstanceFor(m_connection);
		for (RosterEntry entry : roster.getEntries()) 
		{
			// Only probe contacts whose presence we are subscribed to
			if (entry.getType() == ItemType.to || entry.getType() == ItemType.both)
			{
				// A probe asks the server for the contact's current presence, which the roster
				// listener then receives.
				Presence presence = new Presence(Presence.Type.probe);
				presence.setTo(entry.getJid());
				
				sendPacket(presence);
			}
		}
	}
	
	/**
	 * Check if received message duplicates lastly received message
	 * 
	 * @param xmppMessage	Message to check
	 * @param fromUser		Sender user name of message
	 * @return				TRUE if message is duplicate
	 */
	private boolean isDuplicateMessage(XMPPMessage xmppMessage, String fromUser)
	{
		// Check if message is duplicate
		String recMsgId = xmppMessage.getBase().getStanzaId();
		
		// Only the single last message is remembered, so only back-to-back repeats count as
		// duplicates.
		boolean duplicate = false;
		if (recMsgId != null && fromUser != null)
		{
			// Duplicate only when both sender and stanza id equal the stored pair; the same id
			// from another user is not a duplicate.
			if (fromUser.equals(m_lastRecMsgUser) && recMsgId.equals(m_lastRecMsgId))
				duplicate = true;
			
			// The pair is replaced on every message with an id, duplicates included.
			m_lastRecMsgUser = fromUser;
			m_lastRecMsgId = recMsgId;
		}
		
		return duplicate;
	}
	
	/**
	 * Get my user ID 
	 * 
	 * @return	My user ID
	 */
	private String getMyUserID()
	{
		// Get account data from preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Our user id is the stored account name, or an empty string when none is stored.
		String account = prefs.getString("jabber_user_name", "");
		
		return account;
	}
	
	/**
	 * Get from JID for sending
	 * 
	 * @return	From JID
	 */
	private Jid getFromJID()
	{
		// Get account data from preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String account = prefs.getString("jabber_user_name", "");
		
		// The From address is built from the stored account name on every send.
		return createJid(account + "@" + XMPP_SERVICE);
	}
	
	/**
	 * Determine private to JID for sending 
	 * 
	 * @param 	chat	Recipient chat
	 * @return			JID for sending
	 */
	private Jid getToJIDPrivate(DbChat chat)
	{
		// Create contact JID
		DbStorage dbs = new DbStorage(this);
		// The chat's contact row supplies the chat user name; a missing contact gives null and
		// stops the send.
		DbContact dbContact = dbs.getContact(chat.getContactId(), true);
		if (dbContact == null)
		{
			return null;
		}
		
		return createJid(dbContact.getJabberUser() + "@" + XMPP_SERVICE);
	}
	
	/**
	 * Determine group to JID for sending 
	 * 
	 * @param 	userName	Recipient user
	 * @return				JID for sending
	 */
	private static Jid getToJIDGroup(String userName)
	{
		// A null recipient gets a placeholder local part so a JID can still be built;
		// broadcastMessage sets the real address per occupant.
		if (userName == null)
			userName = "dummy";
		
		return createJid(userName + "@" + XMPP_SERVICE);
	}
	
	/**
	 * Convert local jabber name to entity jid suitable for Smack
	 * 
	 * @param name	Local jabber name
	 * @return		Entity JID
	 */
	private static Jid createJid(String name)
	{
		Jid entity;
		
		try 
		{
			// Parsing failures return null, which every caller treats as a failed send or lookup.
			entity = JidCreate.from(name);
		}
		catch (Exception e) 
		{
			return null;
		}
		
		return entity;
	}
	
	/**
	 * Convert .mov to .mp4 for Android
	 * 
	 * @param data	Message data to check
	 */
	private static void convertQuicktimeVideo(MsgData data)
	{
		String file = data.getOutOfBandFileLocal();
		if (file == null)
			return;
		
		String extn = StorageHelper.getFileExtension(file);
		if (extn == null || extn.equalsIgnoreCase("mov") == false)
			return;
		
		// Only the extension changes, e.g. "clip.MOV" becomes "clip.mp4"; the file content is not
		// touched here.
		String path = file.substring(0, file.lastIndexOf('.') + 1);
		
		data.setOutOfBandFileLocal(path + "mp4");
	}
	
	/**
	 * Check if out-of-band data has a valid length within the size limit
	 * 
	 * @param data			Data to check
	 * @return				TRUE if data is ok
	 */
	private static boolean checkOutOfBandData(MsgData data) 
	{
		switch (data.getContentType())
		{
			case PUZZLE:
				// Puzzles need a positive length; their size limit is applied later by downscaling
				// in storeOutOfBandFile.
				if (((MsgDataPuzzle)data).getLength() > 0)
					break;
					
				return false;
					
			case IMAGE:
				// Images need a length above zero and strictly below the limit, so an image of
				// exactly 8,388,608 bytes is rejected.
				if (((MsgDataImage)data).getLength() > 0 && ((MsgDataImage)data).getLength() < getOutOfBandLimit(data.getContentType()))
					break;
					
				return false;
					
			case VIDEO:
				// Videos follow the same rule with the 52,428,800 byte limit.
				if (((MsgDataVideo)data).getLength() > 0 && ((MsgDataVideo)data).getLength() < getOutOfBandLimit(data.getContentType()))
					break;
					
				return false;				
		}
		
		// Data is ok
		return true;
	}
	
	/**
	 * Store out of band file to application storage
	 * 
	 * @param   context	Calling context 
	 * @param 	data	Data with out of band file
	 * @return			Path of stored file on success, NULL otherwise
	 */
	private static String storeOutOfBandFile(Context context, MsgData data)
	{
		// Get source file
		Uri source = data.getOutOfBandFileSource();
		// No source, no local name or no resolvable target file all give null, which the caller
		// reports as a fatal error.
		if (source == null)
			return null;
		
		// Get destination file
		String oobFile = data.getOutOfBandFileLocal();
		if (oobFile == null)
			return null;
		
		File file = StorageHelper.getOutOfBandFile(context, oobFile);
		if (file == null)
			return null;
		
		// Copy file to local storage
		if (data.isReducedQuality())
		{
			// Copy image with reduced quality
			if (copyReducedQualityFile(context, source, file) == false)
				return null;
		}
		else
		{
			// Copy file without reduced quality
			if (StorageHelper.copyFile(context, source, file) == false)
				return null;
		}
		
		// Check if file length exceeds limit
		ContentType type = data.getContentType();
		// The limit is checked on the copied file, so reduced quality copies are measured after
		// compression.
		long limit = getOutOfBandLimit(type);
		
		// Only puzzles over the limit are downscaled; other types keep the size checked earlier.
		if (type == ContentType.PUZZLE && file.length() > limit)
		{
			// Downscale image to half size
			if (downscaleImageFile(context, file, limit) == false)
			{
				return null;
			}
		}
		
		return file.getPath();
	}
	
	/**
	 * Copy image file with reduced quality
	 * 
	 * @param	context		Calling application context 
	 * @param 	source		Source file to copy
	 * @param 	target		Target path of copied file
	 * @return				TRUE if success
	 */
	private static boolean copyReducedQualityFile(Context context, Uri source, File target)
	{
		// Determine sample size according to image size
		int sampleSize = 1;
		
		// When the image size cannot be read, the sample size stays 1 and the image is copied at
		// full resolution.
		BitmapHelper.ImageSize imageSize = BitmapHelper.getSizeOfImage(context, source);
		
		if (imageSize != null)
		{
			// Get maximum width depending on orientation
			boolean isPortrait = (imageSize.height > imageSize.width);
			int maxWidth = (isPortrait ? MAX_IMAGE_WIDTH_PORTRAIT : MAX_IMAGE_WIDTH_LANDSCAPE);		
			
			// Determine sample size if image exceeds maximum width
			if (imageSize.width > maxWidth)
			{
				Log.d(LOG_TAG, "Downscaling image with width=" + imageSize.width + " height=" + imageSize.height + "...");
			
				// The sample size is width / maxWidth + 1, e.g. a 5000 px wide landscape image
				// gives 5000 / 3200 + 1 = 2, and 6400 px gives 3.
				sampleSize = (imageSize.width / maxWidth) + 1;
			}
		}
		
		// Decode & downscale source image
		Bitmap image = BitmapHelper.decodeFixedSampledBitmapFromFile(context, source, sampleSize);
		// Re-encoded as JPEG with quality 40 below; a failed decode or save makes the copy fail.
		if (image == null)
			return false;
		
		// Save downscaled image as JPEG
		if (StorageHelper.saveJPEGExternal(image, target, 40) == false)
			return false;
		
		// Release downscaled image RAM 
		image.recycle();
		
		// The bitmap is recycled only after a successful save.
		return true;
	}
	
	/**
	 * Downscale image file so that its length does not exceed maximum file length
	 * 
	 * @param	context		Calling application context 
	 * @param 	image		Image file to downscale
	 * @param 	maxLength	Maximum file length
	 * @return				TRUE if success
	 */
	private static boolean downscaleImageFile(Context context, File image, long maxLength)
	{
		// Repeats until the file fits, subsampling by 2 each pass; every pass overwrites the same
		// file at JPEG quality 100.
		while (image.length() > maxLength)
		{
			// Decode & downscale image
			Bitmap bitmap = BitmapHelper.decodeFixedSampledBitmapFromFile(context, Uri.fromFile(image), 2);
			// A failed decode or save returns false, leaving the file at its size from the last
			// successful pass.
			if (bitmap == null)
				return false;
			
			// Save downscaled image as JPEG
			if (StorageHelper.saveJPEGExternal(bitmap, image, 100) == false)
				return false;
			
			// The File object is renewed for the same path before the loop checks the length
			// again.
			image = new File(image.getPath());
			
			// Release downscaled image RAM 
			bitmap.recycle();
		}
		
		return true;
	}
	
	/**
	 * Broadcast connection state change
	 * 
	 * @param	context		Calling context
	 * @param	connected	connection state
	 */
	private static void broadcastConnectionChanged(Context context, boolean connected)
	{
		// Broadcast connection state
		Intent intent = new Intent(XmppService.ACTION_CONNECTION_CHANGED);
		// Sent through LocalBroadcastManager, so only receivers inside this app get it.
		intent.putExtra(DATA_CONNECTED, connected);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
