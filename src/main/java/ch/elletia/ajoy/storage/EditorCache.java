/*
 * Keeps each chat's unsent input text in one process-wide map keyed by chat id. Callers fetch the
 * single instance, store the text when leaving a chat and read it back later. A chat that was
 * never stored reads back as an empty string.
 */
package ch.elletia.ajoy.storage;

import java.util.HashMap;

/**
 * This singleton holds the unsent text of each chat's input field, in memory only.
 */
public class EditorCache
{
    private static EditorCache m_instance = null;
    private final HashMap<Long, String> m_texts;

    private EditorCache()
    {
        m_texts = new HashMap<Long, String>();
    }

    public static synchronized EditorCache getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new EditorCache();
        }
        return m_instance;
    }

    /**
     * Returns "" when no text is stored for the chat.
     */
    public String getTextOfChat(long chatId)
    {
        String text = m_texts.get(chatId);
        return (text != null) ? text : "";
    }

    public void putTextOfChat(String text, long chatId)
    {
        m_texts.put(chatId, text);
    }
}
