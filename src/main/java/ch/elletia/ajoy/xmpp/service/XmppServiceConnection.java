/*
 * Wraps the Android binding to XmppService and forwards XMPP operations to the bound service
 * instance. bindService starts and binds the service. onServiceConnected stores the service from
 * the binder and reports true through the callback, onServiceDisconnected clears it and reports
 * false, and unbindService releases it. Each forwarding method reads the service reference under
 * the SYNC lock; when unbound it logs an error and returns false, null or FATAL_ERROR instead of
 * calling, so callers should check isBound first.
 */
package ch.elletia.ajoy.xmpp.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;

import ch.elletia.ajoy.msgdata.MsgData;
import ch.elletia.ajoy.storage.DbMessage;

public class XmppServiceConnection implements ServiceConnection
{
	private static final String LOG_TAG = XmppServiceConnection.class.getSimpleName();
	/**
	 * SYNC is static, so every instance of this class shares one lock rather than one per
	 * connection.
	 */
	private static final Object SYNC = new Object();

	// Instances
	private final Context m_context;
	private XmppService m_service = null;
	private final Interface m_callback;
	/**
	 * True from a successful bind request until onServiceConnected, which stops bindService from
	 * sending a second bind while the first is pending.
	 */
	private boolean m_isBinding;

	/**
	 * Interface for callback
	 */
	public interface Interface
	{
		void onBindingChanged(boolean bound);
	}

	public XmppServiceConnection(Context context, Interface callback)
	{
		m_context = context;
		m_callback = callback;
		m_isBinding = false;
	}

	public boolean isBound()
	{
		synchronized(SYNC)
		{
			return m_service != null;
		}
	}

	public XmppService getService()
	{
		synchronized(SYNC)
		{
			return m_service;
		}
	}

	public boolean isConnected()
	{
		synchronized(SYNC)
		{
			if(m_service == null)
			{
				Log.e(LOG_TAG, "isConnected call not possible - first check if bound");
				return false;
			}
			return m_service.isConnected();
		}
	}

	public boolean isSecure()
	{
		synchronized(SYNC)
		{
			if(m_service == null)
			{
				Log.e(LOG_TAG, "isSecure call not possible - first check if bound");
				return false;
			}
			return m_service.isSecure();
		}
	}

	public boolean connect()
	{
		XmppService service;
		synchronized(SYNC)
		{
			service = m_service;
			if(service == null)
			{
				Log.e(LOG_TAG, "connect call not possible - first check if bound");
				return false;
			}
		}

		// The reference is copied under the lock and the call is made outside it, so the service
		// call does not block binding callbacks or other callers. If an unbind happens in between,
		// the call still goes to the service instance that was copied.
		return service.connect(false);
	}

	public void disconnect()
	{
		XmppService service;
		synchronized(SYNC)
		{
			service = m_service;
			if(service == null)
			{
				Log.e(LOG_TAG, "disconnect call not possible - first check if bound");
				return;
			}
		}

		service.disconnect(true);
	}

	public XmppService.SendResult sendChatState(boolean composing, String to)
	{
		XmppService service;
		synchronized(SYNC)
		{
			service = m_service;
			if(service == null)
			{
				Log.e(LOG_TAG, "sendChatStateComposing call not possible - first check if bound");
				return XmppService.SendResult.FATAL_ERROR;
			}
		}

		return service.sendChatState(composing, to);
	}

	public XmppService.SendResult sendMessage(DbMessage msg, MsgData msgData, long chatId, String to)
	{
		XmppService service;
		synchronized(SYNC)
		{
			service = m_service;
			if(service == null)
			{
				Log.e(LOG_TAG, "sendMessage call not possible - first check if bound");
				return XmppService.SendResult.FATAL_ERROR;
			}
		}

		return service.sendMessage(msg, msgData, chatId, to);
	}

	public boolean downloadMessage(DbMessage msg)
	{
		XmppService service;
		synchronized(SYNC)
		{
			service = m_service;
			if(service == null)
			{
				Log.e(LOG_TAG, "downloadMessage call not possible - first check if bound");
				return false;
			}
		}

		return service.downloadMessage(msg);
	}

	public boolean saveVCard(String nickname, String country, Bitmap avatarBitmap)
	{
		XmppService service;
		synchronized(SYNC)
		{
			service = m_service;
			if(service == null)
			{
				Log.e(LOG_TAG, "saveVCard call not possible - first check if bound");
				return false;
			}
		}

		return service.saveVCard(nickname, country, avatarBitmap);
	}

	public String lookupNickname(String jid)
	{
		XmppService service;
		synchronized(SYNC)
		{
			service = m_service;
			if(service == null)
			{
				Log.e(LOG_TAG, "lookupNickname call not possible - first check if bound");
				return null;
			}
		}

		return service.lookupNickname(jid);
	}

	public boolean addUserToRoster(String jid, String nickname)
	{
		XmppService service;
		synchronized(SYNC)
		{
			service = m_service;
			if(service == null)
			{
				Log.e(LOG_TAG, "addUserToRoster call not possible - first check if bound");
				return false;
			}
		}

		return service.addUserToRoster(jid, nickname);
	}

	public boolean removeUserFromRoster(String jid)
	{
		XmppService service;
		synchronized(SYNC)
		{
			service = m_service;
			if(service == null)
			{
				Log.e(LOG_TAG, "removeUserFromRoster call not possible - first check if bound");
				return false;
			}
		}

		return service.removeUserFromRoster(jid);
	}

	/**
	 * Bind - Service
	 */
	public void bindService()
	{
		synchronized(SYNC)
		{
			// isBound takes SYNC again here, which works because Java monitors are reentrant.
			if(! isBound() && ! m_isBinding)
			{
				Intent serviceIntent = new Intent(m_context, XmppService.class);
				try
				{
					// Starting the service before binding keeps it running after unbind, because a
					// started service outlives its bindings until it is stopped.
					m_context.startService(serviceIntent);
					m_context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
					// Set only after both calls succeed; a SecurityException leaves both flags
					// unchanged, so a later call can try again.
					m_isBinding = true;
				}
				catch(SecurityException e)
				{
					Log.e(LOG_TAG, "bind failed - " + e.getMessage());
				}
			}
		}
	}

	public void unbindService()
	{
		synchronized(SYNC)
		{
			// Also covers a bind that has been requested but has not yet connected.
			if(isBound() || m_isBinding)
			{
				m_context.unbindService(this);
				m_isBinding = false;
				m_service = null;
			}
		}
	}

	/**
	 * Service Connection
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		synchronized(SYNC)
		{
			Log.v(LOG_TAG, "onServiceConnected");
			// The cast relies on the binder coming from XmppService, which is the class the intent
			// in bindService targets.
			m_service = ((XmppService.XmppServiceBinder)service).getService();
			m_isBinding = false;
			if(m_callback != null)
			{
				// The callback runs while SYNC is held, so it may call this object's methods, but
				// other threads wait until it returns.
				m_callback.onBindingChanged(true);
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		synchronized(SYNC)
		{
			Log.v(LOG_TAG, "onServiceDisconnected - Service killed");
			// Only the service reference is cleared and the binding stays registered, so Android
			// may call onServiceConnected again, and unbindService is still needed.
			m_service = null;
			if(m_callback != null)
			{
				m_callback.onBindingChanged(false);
			}
		}
	}
}
