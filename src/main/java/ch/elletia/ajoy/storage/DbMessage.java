/*
 * Holds one message row in memory, plus two unstored values: the parsed content and a thumbnail
 * bitmap. The createThumbnailData overloads build the stored thumbnail bytes from the local
 * out-of-band file or from a wrapping drawable. For an unsolved puzzle they lay the tiles out in
 * puzzle order, so the preview does not show the picture. ContentType and Status map stored
 * integers to constants, with UNDEFINED as the fallback.
 */
package ch.elletia.ajoy.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import ch.elletia.ajoy.creator.WrappingGalleryAdapter;
import ch.elletia.ajoy.msgdata.MsgData;
import ch.elletia.ajoy.msgdata.MsgDataPuzzle;
import ch.elletia.ajoy.utilities.BitmapHelper;
import ch.elletia.ajoy.utilities.StorageHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;

/**
 * Represents a single message as stored in the local database.
 * @see DbStorage
 */
public class DbMessage
{
    private static final String LOG_TAG = DbMessage.class.getSimpleName();

    // JPEG quality of the stored thumbnails
    private static final int THUMBNAIL_QUALITY = 80;

    /**
     * Stored in the content_type column. UNDEFINED (0) is what an empty chat or a missing Intent
     * extra yields; unknown values also give UNDEFINED.
     */
    public enum ContentType
    {
        INCOMPATIBLE    (-2),
        INVALID         (-1),
        UNDEFINED       (0),
        PLAIN           (1),
        TEXT            (2),
        IMAGE           (3),
        AUDIO           (4),
        VIDEO           (5),
        BANNER          (6),
        PUZZLE          (7),
        EVENT           (8);

        private final int type;

        ContentType(int type)
        {
            this.type = type;
        }

        public int getValue()
        {
            return type;
        }

        public static ContentType getType(int value)
        {
            // Linear search, e.g. 7 gives PUZZLE, and 9 or -3 give UNDEFINED.
            for (ContentType t: ContentType.values())
            {
                if (t.getValue() == value) return t;
            }
            return UNDEFINED;
        }
    }

    /**
     * Stored in the status columns of the message and send_status tables. The send status list
     * sorts by this value, so sending comes before sent, delivered and failed.
     */
    public enum Status
    {
        UNDEFINED       (0),
        SENDING         (1),
        SENT            (2),
        DELIVERED       (3),
        SEND_FAILED     (4),
        RECEIVING       (5),
        RECEIVED        (6),
        REC_FAILED      (7);

        private final int type;

        Status(int type)
        {
            this.type = type;
        }

        public int getValue()
        {
            return type;
        }

        public static Status getType(int value)
        {
            // Same lookup as ContentType, e.g. 3 gives DELIVERED and 8 gives UNDEFINED.
            for (Status t: Status.values())
            {
                if (t.getValue() == value) return t;
            }
            return UNDEFINED;
        }
    }

    /**
     * IDs use -1 as the "not set" value. A count delivered of -1 is stored as NULL.
     */
    private long m_msgId;
    private long m_chatId;
    private Date m_time;
    private int m_version;
    private ContentType m_contentType;
    private Status m_status;
    private boolean m_outbound;
    /**
     * File name of the attachment, turned into a file by StorageHelper.getOutOfBandFile;
     * thumbnails are made from that file.
     */
    private String m_outOfBandFile;
    private String m_text;
    private byte[] m_contentData;
    /**
     * Encoded thumbnail, JPEG or PNG, written by createThumbnailData and null when no thumbnail
     * could be made.
     */
    private byte[] m_thumbnailData;
    private String m_fromUser;
    /**
     * -1 until a count is set; incrementCountDelivered adds one to whatever is held.
     */
    private int m_countDelivered;

    // Not stored
    private MsgData m_content;
    private Bitmap m_thumbnailBitmap;

    public DbMessage(long chatId)
    {
        m_msgId = -1L;
        m_chatId = chatId;
        // The time defaults to construction, so a message read back from storage needs setTime to
        // keep its stored time.
        m_time = new Date();
        // A new message starts at version 1 with UNDEFINED type and status and is inbound until
        // setOutbound(true).
        m_version = 1;
        m_contentType = ContentType.UNDEFINED;
        m_status = Status.UNDEFINED;
        m_outbound = false;
        m_countDelivered = -1;
    }

    /**
     * Creates the thumbnail of a message without package cover.
     */
    public void createThumbnailData(Context context)
    {
        createThumbnailData(context, 0, false);
    }

    /**
     * Creates the thumbnail of a puzzle: an unsolved puzzle shows its tiles in the puzzle order,
     * a completed one the full image.
     */
    public void createThumbnailData(Context context, boolean isCompleted)
    {
        createThumbnailData(context, 0, isCompleted);
    }

    /**
     * Creates the thumbnail of an image or video: while a package cover is set, it shows the
     * wrapping instead of the content.
     */
    public void createThumbnailData(Context context, int packageCover)
    {
        createThumbnailData(context, packageCover, false);
    }

    /**
     * Only images, videos and puzzles get a thumbnail; it is made from the local out-of-band file.
     * A missing or unreadable file (not downloaded yet) leaves no thumbnail.
     */
    private void createThumbnailData(Context context, int packageCover, boolean isCompleted)
    {
        Bitmap bitmap = null;
        // The file may be null or missing; that only matters in the second branch below.
        File file = StorageHelper.getOutOfBandFile(context, m_outOfBandFile);
        boolean isMedia = (m_contentType == ContentType.IMAGE) ||
                (m_contentType == ContentType.VIDEO) ||
                (m_contentType == ContentType.PUZZLE);

        // A package cover takes precedence, so the wrapping is shown whether or not the media file
        // has been downloaded.
        if (isMedia && (packageCover != 0))
        {
            // Same wrapping lookup as the scratch-off screen, e.g. 3 gives "wrapping3"
            int resourceId = context.getResources().getIdentifier("wrapping" + packageCover, "drawable", context.getPackageName());
            // getIdentifier returns 0 for an unknown name, e.g. a cover number without a drawable,
            // and the default wrapping is used instead.
            if (resourceId == 0)
                resourceId = WrappingGalleryAdapter.nWRAPPING_DEFAULT;
            bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        }
        else if (isMedia && (file != null) && file.exists())
        {
            try
            {
                // A video gives one frame, while images and puzzles are decoded from the file
                // itself.
                if (m_contentType == ContentType.VIDEO)
                    bitmap = BitmapHelper.getVideoFrameBitmap(context, Uri.fromFile(file));
                else
                    bitmap = BitmapHelper.decodeBitmapFromFile(context, Uri.fromFile(file));
            }
            catch (Exception e)
            {
                // A read error is only logged; bitmap stays null and is passed on to
                // createThumbnail as it is.
                Log.e(LOG_TAG, "Failed to read out-of-band file " + file.getPath(), e);
            }
        }

        // Non-media types reach this with a null bitmap; a null result clears any earlier
        // thumbnail data below.
        Bitmap thumbnail = BitmapHelper.createThumbnail(context, bitmap);
        // Tiles are rearranged only for an unsolved puzzle without cover, since a covered
        // thumbnail already hides the content.
        if ((thumbnail != null) && (m_contentType == ContentType.PUZZLE) && (packageCover == 0) && !isCompleted)
        {
            thumbnail = createPuzzleThumbnail(thumbnail);
        }

        if (thumbnail == null)
        {
            m_thumbnailData = null;
            return;
        }

        // The wrapping drawables are PNG and may be transparent, photos and frames are JPEG
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        thumbnail.compress((packageCover != 0) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, stream);
        m_thumbnailData = stream.toByteArray();
    }

    /**
     * Lays the tiles out in the puzzle order, so the thumbnail does not reveal the solution. Tile
     * ids run from 1 to grid * grid, as in PuzzleView.
     */
    private Bitmap createPuzzleThumbnail(Bitmap bitmap)
    {
        // Grid and order come from this message's puzzle data; a grid below 1 or no order gives
        // null, and then the message gets no thumbnail.
        MsgDataPuzzle puzzle = new MsgDataPuzzle(this);
        int grid = puzzle.getGrid();
        int[] order = puzzle.getOrder();
        if ((grid < 1) || (order == null))
            return null;

        // Integer division drops the remainder pixels: a 100 x 100 thumbnail with grid 3 gives 33
        // x 33 tiles and a 99 x 99 result.
        int tileWidth = bitmap.getWidth() / grid;
        int tileHeight = bitmap.getHeight() / grid;
        Bitmap result = Bitmap.createBitmap(tileWidth * grid, tileHeight * grid, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Order entries beyond grid * grid are ignored, and a position with an out-of-range id
        // stays transparent, since a new ARGB_8888 bitmap starts fully transparent.
        for (int pos = 0; (pos < order.length) && (pos < grid * grid); pos++)
        {
            // Ids are 1-based. Example with grid 3: order[0] = 5 gives tile 4 in column 1, row 1,
            // so the source (33, 33, 66, 66) is drawn at position 0, (0, 0, 33, 33).
            int tile = order[pos] - 1;
            if ((tile < 0) || (tile >= grid * grid))
                continue;

            Rect src = new Rect((tile % grid) * tileWidth, (tile / grid) * tileHeight,
                    (tile % grid + 1) * tileWidth, (tile / grid + 1) * tileHeight);
            Rect dst = new Rect((pos % grid) * tileWidth, (pos / grid) * tileHeight,
                    (pos % grid + 1) * tileWidth, (pos / grid + 1) * tileHeight);
            canvas.drawBitmap(bitmap, src, dst, null);
        }
        return result;
    }

    /**
     * One more group member has confirmed the delivery.
     */
    public void incrementCountDelivered()
    {
        m_countDelivered++;
    }

    public long getMsgId()
    {
        return m_msgId;
    }

    public void setMsgId(long msgId)
    {
        m_msgId = msgId;
    }

    /**
     * The chat ID is set only by the constructor; there is no setter.
     */
    public long getChatId()
    {
        return m_chatId;
    }

    public Date getTime()
    {
        return m_time;
    }

    public void setTime(Date time)
    {
        m_time = time;
    }

    public int getVersion()
    {
        return m_version;
    }

    public void setVersion(int version)
    {
        m_version = version;
    }

    public ContentType getContentType()
    {
        return m_contentType;
    }

    public void setContentType(ContentType contentType)
    {
        m_contentType = contentType;
    }

    public Status getStatus()
    {
        return m_status;
    }

    public void setStatus(Status status)
    {
        m_status = status;
    }

    public boolean isOutbound()
    {
        return m_outbound;
    }

    public void setOutbound(boolean outbound)
    {
        m_outbound = outbound;
    }

    public String getOutOfBandFile()
    {
        return m_outOfBandFile;
    }

    public void setOutOfBandFile(String outOfBandFile)
    {
        m_outOfBandFile = outOfBandFile;
    }

    public String getText()
    {
        return m_text;
    }

    public void setText(String text)
    {
        m_text = text;
    }

    public byte[] getContentData()
    {
        return m_contentData;
    }

    public void setContentData(byte[] contentData)
    {
        m_contentData = contentData;
    }

    public byte[] getThumbnailData()
    {
        return m_thumbnailData;
    }

    public void setThumbnailData(byte[] thumbnailData)
    {
        m_thumbnailData = thumbnailData;
    }

    public String getFromUser()
    {
        return m_fromUser;
    }

    public void setFromUser(String fromUser)
    {
        m_fromUser = fromUser;
    }

    public int getCountDelivered()
    {
        return m_countDelivered;
    }

    public void setCountDelivered(int countDelivered)
    {
        m_countDelivered = countDelivered;
    }

    /**
     * Nothing here parses the content; this returns what the last setContent call stored, or null
     * after construction.
     */
    public MsgData getContent()
    {
        return m_content;
    }

    public void setContent(MsgData content)
    {
        m_content = content;
    }

    public Bitmap getThumbnailBitmap()
    {
        return m_thumbnailBitmap;
    }

    public void setThumbnailBitmap(Bitmap thumbnailBitmap)
    {
        m_thumbnailBitmap = thumbnailBitmap;
    }
}
