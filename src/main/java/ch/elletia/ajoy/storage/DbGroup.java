/*
 * Holds one group chat row in memory: name, creator, key, image file name and the notification
 * settings. The values move in and out through plain getters and setters without checks. A new
 * object has group ID -1 and takes the moment it was built as its creation time.
 */
package ch.elletia.ajoy.storage;

import android.content.Context;

import ch.elletia.ajoy.utilities.StorageHelper;

import java.io.File;
import java.util.Date;

/**
 * Represents a group chat definition as stored in the local database.
 * @see DbStorage
 */
public class DbGroup
{
    /**
     * Stored in the push_mode column. Unknown values give ON, so notifications are not lost.
     */
    public enum PushModeType
    {
        OFF     (0),
        ON      (1);

        /**
         * The integer written to push_mode for this constant.
         */
        private final int type;

        PushModeType(int type)
        {
            this.type = type;
        }

        public int getValue()
        {
            return type;
        }

        public static PushModeType getType(int value)
        {
            // Linear search over the two constants, e.g. 1 gives ON, 0 gives OFF, and 5 or -1 also
            // give ON.
            for (PushModeType t: PushModeType.values())
            {
                if (t.getValue() == value) return t;
            }
            return ON;
        }
    }

    /**
     * The group ID uses -1 as the "not set" value, light and vibration -1 for "not set" (NULL).
     */
    private long m_groupId;
    private Date m_timeCreated;
    private String m_creator;
    private String m_name;
    private String m_key;
    private String m_image;
    private PushModeType m_pushMode;
    private Date m_pushUntil;
    private boolean m_pushMute;
    private boolean m_pushCustom;
    private String m_sound;
    private int m_light;
    private int m_vibration;

    public DbGroup()
    {
        // Every field gets the default of init, and creator, name, key and image are null.
        init(null, null, null, null);
    }

    public DbGroup(String creator, String name, String key, String image)
    {
        init(creator, name, key, image);
    }

    /**
     * An unsaved group is created now and notifies with the default settings.
     */
    private void init(String creator, String name, String key, String image)
    {
        m_groupId = -1L;
        // The creation time is taken here, so a group read back from storage needs setTimeCreated
        // to keep its stored time.
        m_timeCreated = new Date();
        m_creator = creator;
        m_name = name;
        m_key = key;
        m_image = image;
        // A new group starts with notifications ON and unmuted, without an end time, custom sound,
        // light or vibration.
        m_pushMode = PushModeType.ON;
        m_pushUntil = null;
        m_pushMute = false;
        m_pushCustom = false;
        m_sound = null;
        m_light = -1;
        m_vibration = -1;
    }

    /**
     * Deletes the group image file, if the group has one.
     */
    public void deleteImageFile(Context context)
    {
        // StorageHelper turns the stored file name into a file; when it returns null, nothing is
        // deleted.
        File file = StorageHelper.getGroupFile(context, m_image);
        if (file != null)
            file.delete();
    }

    public long getGroupId()
    {
        return m_groupId;
    }

    public void setGroupId(long groupId)
    {
        m_groupId = groupId;
    }

    public Date getTimeCreated()
    {
        return m_timeCreated;
    }

    public void setTimeCreated(Date timeCreated)
    {
        m_timeCreated = timeCreated;
    }

    public String getCreator()
    {
        return m_creator;
    }

    public void setCreator(String creator)
    {
        m_creator = creator;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public String getKey()
    {
        return m_key;
    }

    public void setKey(String key)
    {
        m_key = key;
    }

    public String getImage()
    {
        return m_image;
    }

    public void setImage(String image)
    {
        m_image = image;
    }

    public PushModeType getPushMode()
    {
        return m_pushMode;
    }

    public void setPushMode(PushModeType pushMode)
    {
        m_pushMode = pushMode;
    }

    public Date getPushUntil()
    {
        return m_pushUntil;
    }

    public void setPushUntil(Date pushUntil)
    {
        m_pushUntil = pushUntil;
    }

    public boolean getPushMute()
    {
        return m_pushMute;
    }

    public void setPushMute(boolean pushMute)
    {
        m_pushMute = pushMute;
    }

    public boolean getPushCustom()
    {
        return m_pushCustom;
    }

    public void setPushCustom(boolean pushCustom)
    {
        m_pushCustom = pushCustom;
    }

    public String getSound()
    {
        return m_sound;
    }

    public void setSound(String sound)
    {
        m_sound = sound;
    }

    public int getLight()
    {
        return m_light;
    }

    /**
     * -1 keeps the not set value that init also uses.
     */
    public void setLight(int light)
    {
        m_light = light;
    }

    public int getVibration()
    {
        return m_vibration;
    }

    public void setVibration(int vibration)
    {
        m_vibration = vibration;
    }
}
