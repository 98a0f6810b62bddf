package ch.elletia.ajoy.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;

/**
 * Command Manager
 * Singleton class managing the processing of commands
 */
public class CommandManager
{
    /**
     * Created lazily on the first getInstance call.
     */
    private static CommandManager m_instance = null;
    private CommandManagerListener m_listener = null;

    private Context m_context = null;
    /**
     * Bit set of Command codes; 0 means no command is active.
     */
    private int activeCommands = Command.NONE.getCode();

    public static final String LOG_FILE_NAME = "logfile.log";

    /**
     * Enumeration of possible commands
     */
    public enum Command
    {
        /**
         * Each code is a single bit so codes can be OR-ed into activeCommands. A new command needs
         * an unused power of two.
         */
        NONE(0),
        TEST_SEND(1),
        TEST_RECEIVE(2),
        LOG_DUMP(16);

        private final int code;

        Command(int code)
        {
            this.code = code;
        }

        int getCode()
        {
            return code;
        }
    }

    /**
     * Listener interface, to be implemented by command handler
     */
    public interface CommandManagerListener
    {
        /**
         * Called, when command is processed
         *
         * @param command Command which has been processed
         */
        void onCommandProcessed(Command command);
    }

    // make class singleton
    private CommandManager()
    {
    }

    public static CommandManager getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new CommandManager();
        }
        return m_instance;
    }

    /**
     * Registers command manager listener
     *
     * @param listener Command manager listener
     */
    public synchronized void setCommandManagerListener(CommandManagerListener listener)
    {
        m_listener = listener;
    }

    /**
     * Shows input dialog, to enter command
     *
     * @param context UI-context from where the dialog is called
     */
    public void showInputDialog(final Context context)
    {
        // The application context is kept so it outlives the dialog's Activity. dumpLogToFile does
        // nothing until a dialog has been shown once.
        m_context = context.getApplicationContext();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Command Manager");
        builder.setMessage("Enter your command");

        // create text input
        final EditText input = new EditText(context);
        builder.setView(input);

        // process result
        builder.setPositiveButton("Ok", (dialog, which) -> interpretCommand(input.getText().toString()));
        builder.setNegativeButton("Cancel", (dialog, which) ->
        {
            // nothing to do
        });
        builder.show();
    }

    /**
     * Checks if command is active
     *
     * @param command Command to be checked
     *
     * @return true -> command is active
     */
    public synchronized boolean isCommandActive(final Command command)
    {
        // NONE has code 0, so it never reports as active.
        return ((activeCommands & command.getCode()) != 0);
    }

    /**
     * Returns list of all active commands
     *
     * @return List of all active commands
     */
    public String getActiveCommands()
    {
        // Lists only the two test commands, each padded with spaces; the string is empty when
        // neither is active.
        String activeCommandsStr = "";

        if (isCommandActive(Command.TEST_SEND))
        {
            activeCommandsStr += " TestSend ";
        }
        if (isCommandActive(Command.TEST_RECEIVE))
        {
            activeCommandsStr += " TestReceive ";
        }
        return activeCommandsStr;
    }

    /**
     * Interprets entered command
     *
     * @param commandStr Entered string coding the command
     */
    private void interpretCommand(final String commandStr)
    {
        // Matching ignores case but not surrounding spaces. Unknown text changes nothing and the
        // listener is not called.
        if (commandStr.equalsIgnoreCase("Clear"))
        {
            setCommandActive(Command.NONE);
        }
        else if (commandStr.equalsIgnoreCase("TestSend"))
        {
            setCommandActive(Command.TEST_SEND);
        }
        else if (commandStr.equalsIgnoreCase("TestRec"))
        {
            setCommandActive(Command.TEST_RECEIVE);
        }
        else if (commandStr.equalsIgnoreCase("LogDump"))
        {
            // The dump is started before the flag is set, so the listener is notified after the
            // dump has begun.
            dumpLogToFile();
            setCommandActive(Command.LOG_DUMP);
        }
    }

    /**
     * Sets command to be active
     *
     * @param command Command to be activated
     */
    private synchronized void setCommandActive(final Command command)
    {
        // NONE clears every bit. Other commands are only added, so only "Clear" deactivates them.
        if (command == Command.NONE)
        {
            activeCommands = command.getCode();
        }
        else
        {
            activeCommands |= command.getCode();
        }

        if (m_listener != null)
        {
            // Called while holding this object's lock, on the caller's thread (the UI thread for
            // dialog input).
            m_listener.onCommandProcessed(command);
        }
    }

    /**
     * Redirects log to logfile
     */
    @SuppressWarnings("SpellCheckingInspection")
    private void dumpLogToFile()
    {
        if (m_context != null)
        {
            try
            {
                final Uri uri = StorageHelper.getExternalPublicFileUri(m_context, null, LOG_FILE_NAME);
                if (uri != null)
                {
                    final String filePath = uri.getPath();
                    if (filePath != null)
                    {
                        final File logFile = new File(filePath);
                        // createNewFile returns false when the file already exists, so an existing
                        // log file is never overwritten and no dump happens.
                        if (logFile.createNewFile())
                        {
                            final String command = "logcat -v time -d -f " + logFile.getAbsolutePath();
                            // Starts logcat without waiting for it. -d dumps the current buffer
                            // and exits, and -f writes it to the file.
                            Runtime.getRuntime().exec(command);
                        }
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
