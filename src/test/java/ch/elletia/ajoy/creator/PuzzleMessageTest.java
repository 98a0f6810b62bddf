/*
 * Covers puzzle messages: one built and shuffled in the puzzle creator and sent, then one from the
 * other phone that is solved in the presenter. The other two tests cover a solve with no success
 * sound and a grid rebuilt after numbering was turned on. Solving is simulated by drag(), which
 * sends a down, move and up touch sequence from one tile's position to another's. Each test uses a
 * MediaChat built in setUp and closed in tearDown.
 */
package ch.elletia.ajoy.creator;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.common.PuzzleView;
import ch.elletia.ajoy.media.MediaChat;
import ch.elletia.ajoy.msgdata.MsgDataPuzzle;
import ch.elletia.ajoy.presenter.ImagePresenterActivity;
import ch.elletia.ajoy.presenter.PuzzlePresenterActivity;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.xmpp.XMPPMessage;

import static ch.elletia.ajoy.TestHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Puzzle messages out through the puzzle creator, in from the other phone and solved in the presenter. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleMessageTest
{
    private MediaChat m_chat;

    @Before
    public void setUp() throws Exception
    {
        m_chat = new MediaChat();
    }

    @After
    public void tearDown() throws Exception
    {
        m_chat.close();
    }

    @Test
    public void puzzleGoesOutAndComesInAndIsSolved() throws Exception
    {
        // The user picks a picture, takes a 2 x 2 grid, shuffles it and sends it
        File photo = MediaChat.jpeg("photo.jpg");
        m_chat.attach(5);
        PuzzleCreatorActivity creator = m_chat.open(m_chat.chat(), PuzzleCreatorActivity.class);
        creator.findViewById(R.id.buttonPuzzleCreatorSelect).performClick();
        m_chat.answer(creator, Activity.RESULT_OK, new Intent().setData(MediaChat.uri(photo)));
        ((SeekBar) creator.findViewById(R.id.seekBarPuzzleCreatorGrid)).setProgress(0);
        creator.findViewById(R.id.imageButtonPuzzleCreatorShuffle).performClick();
        // The order is copied right after the shuffle, so later changes to the view's array cannot
        // change the expected value. The sent message must carry this same order.
        int[] order = ((PuzzleView) creator.findViewById(R.id.puzzleViewPuzzleCreator)).getItemsOrder().clone();
        shadowOf(creator).clickMenuItem(R.id.menuOptionsCreatorSend);
        m_chat.finish(m_chat.chat(), creator);
        m_chat.backToChat();

        DbMessage sent = m_chat.last(DbMessage.ContentType.PUZZLE, DbMessage.Status.SENT);
        File got = new File(app().getCacheDir(), "got.jpg");
        XMPPMessage message = m_chat.receive(got);
        assertEquals(2, message.getExtension().getPuzzle().getGrid());
        assertArrayEquals(order, message.getExtension().getPuzzle().getOrder());
        // The picture is sent unchanged, so the received file must equal the photo byte for byte.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(got.toPath()));
        assertNotNull(((ImageView) m_chat.row(sent).findViewById(R.id.imageViewMsgListImageBubble)).getDrawable());

        // The other phone sends a puzzle with the first two tiles swapped; the user swaps them back
        m_chat.send(new MsgDataPuzzle(app(), MediaChat.uri(photo), 2, new int[] {2, 1, 3, 4}));
        DbMessage in = m_chat.last(DbMessage.ContentType.PUZZLE, DbMessage.Status.RECEIVED);
        m_chat.row(in).findViewById(R.id.imageViewMsgListImageBubble).performClick();
        Intent intent = shadowOf(m_chat.chat()).getNextStartedActivity();
        assertEquals(PuzzlePresenterActivity.class.getName(), intent.getComponent().getClassName());
        PuzzlePresenterActivity presenter = Robolectric.buildActivity(PuzzlePresenterActivity.class, intent).setup().get();
        PuzzleView puzzle = presenter.findViewById(R.id.puzzleViewPuzzlePresenter);
        // Tiles have the ids 1 to 4. drag() works from tile positions, so the test waits until
        // tile 1 has a width, which means layout has happened.
        MediaChat.play(() -> puzzle.findViewById(1).getWidth() > 0);
        drag(puzzle.findViewById(2), puzzle.findViewById(1));
        // Solving finishes the presenter. The stored message is then marked completed, and the
        // image presenter is started.
        MediaChat.play(presenter::isFinishing);
        assertTrue(new MsgDataPuzzle(m_chat.db.getMessage(in.getMsgId())).isCompleted());
        Intent shown = shadowOf(presenter).getNextStartedActivity();
        assertEquals(ImagePresenterActivity.class.getName(), shown.getComponent().getClassName());
    }

    @Test
    public void puzzleWithoutSuccessSoundIsSolved() throws Exception
    {
        // The phone cannot make the success sound; the user solves a puzzle from the other phone
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        m_chat.send(new MsgDataPuzzle(app(), MediaChat.uri(MediaChat.jpeg("photo.jpg")), 2, new int[] {2, 1, 3, 4}));
        DbMessage in = m_chat.last(DbMessage.ContentType.PUZZLE, DbMessage.Status.RECEIVED);
        m_chat.row(in).findViewById(R.id.imageViewMsgListImageBubble).performClick();
        PuzzlePresenterActivity presenter = Robolectric.buildActivity(PuzzlePresenterActivity.class,
                shadowOf(m_chat.chat()).getNextStartedActivity()).setup().get();
        PuzzleView puzzle = presenter.findViewById(R.id.puzzleViewPuzzlePresenter);
        MediaChat.play(() -> puzzle.findViewById(1).getWidth() > 0);
        drag(puzzle.findViewById(2), puzzle.findViewById(1));
        MediaChat.play(presenter::isFinishing);
        assertTrue(new MsgDataPuzzle(m_chat.db.getMessage(in.getMsgId())).isCompleted());
    }

    @Test
    public void rebuiltTilesShowTheNumbering() throws Exception
    {
        PuzzleView puzzle = new PuzzleView(m_chat.chat());
        puzzle.setPuzzleImage(MediaChat.uri(MediaChat.jpeg("photo.jpg")));
        puzzle.setNumbered(true);
        // Numbering is turned on before the grid changes. Tile 9 exists only in the 3 x 3 grid,
        // and its second child must be visible, which shows that the rebuilt tiles kept the flag.
        puzzle.setGridCount(3);
        assertEquals(View.VISIBLE, ((ViewGroup) puzzle.findViewById(9)).getChildAt(1).getVisibility());
    }

    /** The user drags the tile onto the target tile. */
    private static void drag(View tile, View target)
    {
        // The offsets run from the tile to its target. For example, with the tile at x 0 and the
        // target at x 150, move and up land at (160, 10) in the tile's own coordinates, which is
        // over the target.
        float dx = target.getX() - tile.getX();
        float dy = target.getY() - tile.getY();
        long time = SystemClock.uptimeMillis();
        // All three events share one timestamp. Down lands at (10, 10) inside the tile, and move
        // and up are shifted by the offsets.
        tile.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
    }
}
