package ch.elletia.ajoy.settings;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.utilities.CommandManager;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.Calendar;

public class SettingsAboutActivity extends AppCompatActivity implements CommandManager.CommandManagerListener
{
    private static final String LOG_TAG = SettingsAboutActivity.class.getSimpleName();

    /**
     * Created in onCreate with a null second argument, then bound on every onResume and unbound on
     * every onPause, so it must exist before the first onResume.
     */
    private XmppServiceConnection m_serviceConnection = null;
    /**
     * Holds the label's color as read once in onCreate, before any active command can turn the
     * label red, so updateCommandTextView can restore the original color once no command is
     * active.
     */
    private int m_standardTextColor = 0;

    private static final String SUPERPOWERED_URL = "http://superpowered.com";


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_about);

        m_serviceConnection = new XmppServiceConnection(this, null );

        setTitle(R.string.settings_ajoy_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Add on click events to the logo
        ImageView imageViewLogo = findViewById(R.id.imageViewAboutLogo);
        // A tap opens the address held in a string resource through an ACTION_VIEW intent limited
        // to browsable targets.
        imageViewLogo.setOnClickListener((view) -> {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(getString(R.string.settings_about_url)));
            startActivity(intent);
        });
        // Returning true consumes the long press, so the tap listener above does not also fire and
        // open the browser when the press is released.
        imageViewLogo.setOnLongClickListener((view) -> {
            animateDeveloperImage(view);
            return true;
        });

        // Set version label
        TextView textViewVersion = findViewById(R.id.textViewAboutVersion);
        // getVersion returns an empty string if the package lookup fails, which leaves the label
        // blank.
        textViewVersion.setText(getVersion());

        // Add on click event to the company logo
        ImageView imageViewElleTia = findViewById(R.id.imageViewAboutElleTia);
        imageViewElleTia.setOnClickListener((view) -> {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse("http://www.vendor.example"));
            startActivity(intent);
        });

        // Set the current year
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // The year from the device clock is passed as a format argument, so the string resource
        // needs a matching integer placeholder.
        String label = getString(R.string.settings_about_copyright, year);
        TextView textViewCopyright = findViewById(R.id.textViewAboutCopyright);
        textViewCopyright.setText(label);

        // Setup command manager
        CommandManager.getInstance().setCommandManagerListener(this);
        TextView textViewElleTia = findViewById(R.id.textViewAboutElleTia);
        // This must run before the updateCommandTextView call below, because that call may already
        // turn the label red if commands are active.
        m_standardTextColor = textViewElleTia.getCurrentTextColor();

        // Show the command input dialog
        textViewElleTia.setOnLongClickListener((view) -> {
            // Returning true consumes the long press; the dialog's result reaches this screen
            // later through onCommandProcessed.
            CommandManager.getInstance().showInputDialog(this);
            return true;
        });
        // Shows the commands already active in the singleton when the screen opens, not only those
        // processed while it is visible.
        updateCommandTextView();

        // Add on click event to Superpowered
        ImageView imageView = findViewById(R.id.imageViewAboutSuperpowered);
        imageView.setOnClickListener((view) -> {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(SUPERPOWERED_URL));
            startActivity(intent);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar Up arrow behaves exactly like the Back button.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        Log.v(LOG_TAG, "onResume");
        super.onResume();

        m_serviceConnection.bindService();
    }

    @Override
    protected void onPause()
    {
        Log.v(LOG_TAG, "onPause");
        super.onPause();

        m_serviceConnection.unbindService();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The command manager outlives this screen, so it must not keep it as its listener.
        CommandManager.getInstance().setCommandManagerListener(null);
    }


    /**
     * CommandManager calls this after it handles a command. The label is refreshed first so it
     * matches the new set of active commands. After that, NONE (everything cleared) and LOG_DUMP
     * each get a confirming toast, and any other command gets no toast.
     */
    @Override
    public void onCommandProcessed(CommandManager.Command command)
    {
        updateCommandTextView();
        
        switch (command)
        {
            case NONE:
                Toast.makeText(this, "All commands cleared", Toast.LENGTH_SHORT).show();
                break;

            case LOG_DUMP:
                Toast.makeText(this, "Logs dumped to SD card file logfile.log", Toast.LENGTH_LONG).show();
                break;

            default:
        }
    }

    /**
     * Looks up the label each time. An empty active-command string restores the default text and
     * the color saved in onCreate. Any other value is shown as is, in red, so active commands
     * stand out.
     */
    private void updateCommandTextView()
    {
        TextView textViewElleTia = findViewById(R.id.textViewAboutElleTia);
        String activeCommands = CommandManager.getInstance().getActiveCommands();

        if (0 == activeCommands.length())
        {
            textViewElleTia.setText(R.string.settings_about_elletia);
            textViewElleTia.setTextColor(m_standardTextColor);
        }
        else
        {
            textViewElleTia.setText(activeCommands);
            textViewElleTia.setTextColor(Color.RED);
        }
    }


    /**
     * Builds the resource prefix, a space and the package's versionName. For example, a prefix
     * "Version" and versionName "1.2" give "Version 1.2". Flag 0 asks for no extra package
     * details, and a failed lookup is only logged.
     */
    private String getVersion()
    {
        String version = "";

        try
        {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            version = getString(R.string.settings_about_version) + " " + info.versionName;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            Log.e(LOG_TAG, "Failed to retrieve app version - " + e.getMessage());
        }

        return version;
    }

    /**
     * Decodes a drawable into a RoundedImageView overlay and adds it to the frame two levels above
     * the long-pressed view. The overlay is sized to half the frame width and centered. For two
     * seconds it fades in, grows from zero and spins; for the next two seconds it fades out,
     * shrinks to zero and spins the other way; then it is removed. Each long press adds its own
     * overlay.
     */
    private void animateDeveloperImage(final View view)
    {

        // Create the image view
        final Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.developer);
        final RoundedImageView ivDeveloper = new RoundedImageView(this);
        ivDeveloper.setImageBitmap(bmp);
        ivDeveloper.setCornerRadius(170);
        // The logo's grandparent must be a FrameLayout, otherwise this cast throws
        // ClassCastException.
        final FrameLayout viewFrame = (FrameLayout) view.getParent().getParent();
        viewFrame.addView(ivDeveloper);

        // Set size and position
        int size = viewFrame.getWidth() / 2;
        int xPos = viewFrame.getWidth() / 2;
        int yPos = viewFrame.getHeight() / 2;
        ivDeveloper.setX(xPos - size / 2.0f);
        ivDeveloper.setY(yPos - size / 2.0f);
        // addView above gave the overlay default layout params, so this is non-null and only needs
        // its width and height overwritten.
        ViewGroup.LayoutParams layoutParams = ivDeveloper.getLayoutParams();
        layoutParams.height = size;
        layoutParams.width = size;
        ivDeveloper.setLayoutParams(layoutParams);

        // Animations
        ObjectAnimator animateConRotateIn = ObjectAnimator.ofFloat(ivDeveloper, "rotation", 720);
        animateConRotateIn.setDuration(2000);

        ObjectAnimator animateConRotateOut = ObjectAnimator.ofFloat(ivDeveloper, "rotation", -720);
        animateConRotateOut.setDuration(2000);

        ObjectAnimator animateConFadeIn = ObjectAnimator.ofFloat(ivDeveloper, "alpha", 0, 1);
        animateConFadeIn.setDuration(2000);

        ObjectAnimator animateConFadeOut = ObjectAnimator.ofFloat(ivDeveloper, "alpha", 1, 0);
        animateConFadeOut.setDuration(2000);

        ObjectAnimator animateScaleInX = ObjectAnimator.ofFloat(ivDeveloper, "scaleX", 0, 1);
        animateScaleInX.setDuration(2000);

        ObjectAnimator animateScaleInY = ObjectAnimator.ofFloat(ivDeveloper, "scaleY", 0, 1);
        animateScaleInY.setDuration(2000);

        ObjectAnimator animateScaleOutX = ObjectAnimator.ofFloat(ivDeveloper, "scaleX", 1, 0);
        animateScaleOutX.setDuration(2000);

        ObjectAnimator animateScaleOutY = ObjectAnimator.ofFloat(ivDeveloper, "scaleY", 1, 0);
        animateScaleOutY.setDuration(2000);

        AnimatorSet animatorSetIn = new AnimatorSet();
        animatorSetIn.playTogether(animateConFadeIn, animateConRotateIn, animateScaleInX, animateScaleInY);

        AnimatorSet animatorSetOut = new AnimatorSet();
        animatorSetOut.playTogether(animateConFadeOut, animateConRotateOut, animateScaleOutX, animateScaleOutY);

        AnimatorSet animatorSet = new AnimatorSet();
        // The whole in-set finishes before the out-set starts, so the sequence lasts 4000 ms in
        // total.
        animatorSet.play(animatorSetIn).before(animatorSetOut);
        animatorSet.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Runs when the sequence ends, and also after a cancel, because the platform
                // reports end after cancel; the overlay never stays on screen.
                viewFrame.removeView(ivDeveloper);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationStart(Animator animation) {}
        });

        animatorSet.start();
    }
}
