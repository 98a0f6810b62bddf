/*
 * Shows the send states of the message whose id the hosting SendStatusActivity provides, loading
 * them with a CursorLoader from TableSendStatus and swapping each cursor into SendStatusAdapter.
 * The sort order by status, then time, keeps equal statuses adjacent for the adapter's headers. It
 * must be hosted by SendStatusActivity because getSendStatusActivity casts the activity.
 */
package ch.elletia.ajoy.group;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.storage.database.TableSendStatus;

public class SendStatusFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private SendStatusAdapter m_adapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

            // The adapter uses the hosting activity as its context, so the activity must already
            // be attached when onCreate runs.
            setListAdapter(m_adapter = new SendStatusAdapter(this.getSendStatusActivity()));
            // initLoader with id 1 reuses an existing loader and its data after a configuration
            // change instead of querying again.
            LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.activity_send_status_fragment, container, false);
    }

    // Loader management

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        CursorLoader cursorLoader;

        // All send states of the message
        String selection = "message_id=" + getSendStatusActivity().getMessageId();

        cursorLoader = new CursorLoader(
                getActivity(),
                TableSendStatus.CONTENT_URI,
                null,
                selection,
                null,
                "status ASC, time ASC");

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        m_adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the adapter's reference to the cursor that the reset loader is about to close.
        m_adapter.swapCursor(null);
    }

    private SendStatusActivity getSendStatusActivity()
    {
        return (SendStatusActivity) getActivity();
    }
}
