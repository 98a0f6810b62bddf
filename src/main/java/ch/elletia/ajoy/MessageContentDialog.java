/*
 * Shows a dialog with a grid of message content kinds, each drawn as an icon above a label. The
 * grid's adapter builds its cells from one fixed array, and the click handler looks up the tapped
 * position in that same array to find the chosen MessageContent. The choice goes to the host
 * activity, which onAttach stores as the listener, and the dialog then dismisses itself. onAttach
 * must run before any click, because the click handler calls the listener without a null check.
 */
package ch.elletia.ajoy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class MessageContentDialog extends DialogFragment {

    public interface ContentDialogListener {

        void onMessageContentDialogSelection(MessageContent type);
    }

    public enum MessageContent { GALLERY_PHOTO, GALLERY_VIDEO, NEW_PHOTO, NEW_VIDEO, PUZZLE, AUDIO }

    private static class ContentInfo {
        final MessageContent type;
        final int imageId;
        final int textId;

        ContentInfo(final MessageContent type, final int imageId, final int textId) {
            this.type = type;
            this.imageId = imageId;
            this.textId = textId;
        }
    }

    static class CompoundAdapter extends BaseAdapter {

        /**
         * Array order sets the grid order and the position-to-type mapping, so AUDIO appears
         * before PUZZLE even though the enum lists them the other way round.
         */
        private final ContentInfo[] m_info = { new ContentInfo(MessageContent.GALLERY_PHOTO, R.drawable.content_photo, R.string.message_content_image),
        		new ContentInfo(MessageContent.GALLERY_VIDEO, R.drawable.content_video, R.string.message_content_video),
        		new ContentInfo(MessageContent.NEW_PHOTO, R.drawable.content_camera, R.string.message_content_camera),
        		new ContentInfo(MessageContent.NEW_VIDEO, R.drawable.content_movie, R.string.message_content_movie),
        		new ContentInfo(MessageContent.AUDIO, R.drawable.content_audio, R.string.message_content_audio),
        		new ContentInfo(MessageContent.PUZZLE, R.drawable.content_puzzle, R.string.message_content_puzzle)};

        private final Context m_context;

        CompoundAdapter(final Context context) {
            m_context = context;
        }

        @Override
        public int getCount() {
            return m_info.length;
        }

        @Override
        public Object getItem(final int i) {
            // The click handler reads m_info directly, so getItem and getItemId are not needed to
            // find the selection.
            return null;
        }

        @Override
        public long getItemId(final int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            final TextView textView;
            // A new cell gets its centering once; a recycled cell is always a TextView made here
            // and already has it.
            if (view == null) {
                textView = new TextView(m_context);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                textView = (TextView) view;
            }
            // The icon goes in the top drawable slot so it sits above the label, and icon and
            // label are both set on every call because a recycled cell may still show another
            // entry.
            textView.setCompoundDrawablesWithIntrinsicBounds(0, m_info[position].imageId, 0, 0);
            textView.setText(m_info[position].textId);
            return textView;
        }
    }

    private ContentDialogListener m_dialogListener;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with no parent because the AlertDialog takes over the view via setView.
        View view = View.inflate(getActivity(), R.layout.dialog_message_content, null);
        builder.setView(view);
        builder.setTitle(R.string.message_content_title);
        final MessageContentDialog.CompoundAdapter adapter = new MessageContentDialog.CompoundAdapter(getActivity());
        final GridView gridView = view.findViewById(R.id.gridViewDialogContent);
        gridView.setAdapter(adapter);
        // Position 2 selects m_info[2], which is NEW_PHOTO, then the dialog closes.
        gridView.setOnItemClickListener((adapterView, itemView, position, id) -> {
            final MessageContentDialog.MessageContent messageContent = adapter.m_info[position].type;
            m_dialogListener.onMessageContentDialogSelection(messageContent);
            dismiss();
        });
        return builder.create();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        try {
            // Throws ClassCastException with the activity's name if the host does not implement
            // ContentDialogListener.
            m_dialogListener = (ContentDialogListener) getActivity();
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception.
            throw new ClassCastException(requireActivity().toString() + " must implement ContentDialogListener");
        }
    }
}
