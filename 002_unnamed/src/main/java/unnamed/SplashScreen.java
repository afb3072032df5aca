package unnamed;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.WMLEditor;

// This class shows the logo with an animated wait indicator.
// It also provides the "wait" functionality.
public final class SplashScreen extends FullCn implements Runnable
{
        private static boolean paused = false;                                      // thread paused flag
        private static boolean running = true;                                      // thread running flag
        private static char frame = 0;                                              // Current location of the wait gif in the image
        private static Image waitImage = null;                                      // The image containing the wait gif
        private static Displayable nextDisplayable = null;                          // The next screen to show when we are done waiting
        private static Display DISPLAY = null;                                      // The display
        private static SplashScreen instance = null;                                // Stored instance of this screen
        private static Thread waitThread = null;                                    // The thread of the latest wait
        
        public SplashScreen(Display display)
        {
                super();                                                            // call parent
                DISPLAY = display;                                                  // store the display
                // Only the first screen built becomes the shared instance; later constructions
                // still replace DISPLAY.
                if (instance == null)
                {
                    instance = this;                                                // store this
                }

                // the wait image is loaded only once
                if ((waitImage == null) && (!OptionsMenu.optionsDirty))
                {
                    // Skipped while OptionsMenu.optionsDirty is set; a failed load leaves
                    // waitImage null and the next construction tries again.
                    try
                    {
                            waitImage = Image.createImage("/images/wait.png");      // Load the image into memory so we will have it later
                    }
                    catch(Exception any)
                    {
                        System.out.println(any.toString());
                    }
                }
        }
 
    // paint the splash screen
    public final void paint(Graphics g)
    {
        // Draw a clean background
        g.setColor(WMLEditor.COLOR);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);

        // Draw the logo
        int logoLeft = (getWidth() - WMLEditor.LOGO.getWidth()) / 2;
        int logoTop = (getHeight() - WMLEditor.LOGO.getHeight()) / 2;
        g.drawImage(WMLEditor.LOGO, logoLeft, logoTop, Graphics.TOP | Graphics.LEFT);
    
        // Draw the right frame of the wait animation
        int waitLeft = logoLeft + 1;
        int waitTop = logoTop + 63;
        // The image is a vertical strip of frames 17 px apart, and the 101x16 clip exposes one.
        // For example, frame 2 draws the strip 34 px above waitTop, so rows 34 to 49 show.
        g.setClip(logoLeft, waitTop, 101, 16);
        g.drawImage(waitImage, waitLeft, waitTop - (frame * 17), Graphics.TOP | Graphics.LEFT);
        // Restore the full clip so later drawing is not limited to the strip.
        g.setClip(0, 0, getWidth(), getHeight());

        // Unpause the thread if it has been paused
        paused = false;
    }

    // run the animation thread
    public final void run()
    {
        // A newer thread from showSplash makes this one leave the loop and return without
        // switching screens.
        boolean forward = true;
        // while the instance is running and no later wait has taken over
        while(running && waitThread == Thread.currentThread())
        {
                try
                {
                        while(paused)
                        {
                                // sleep while paused
                                Thread.sleep(100);
                        }
                        // sleep 100 milliseconds to slow down the animation
                        Thread.sleep(100);
                } catch (Exception e) {}
                
                if (forward) 
                {frame++;} else {frame--;}
                // Frame goes 0, 1, 2, 3, 2, 1, 0 and repeats, keeping the offset within the four
                // frames.
                if (frame >= 3) {forward = false;}
                if (frame <= 0) {forward = true;}
                
                // Regenerate the display, switching to a new frame
                repaint();
        }

        // This is the same lock as showSplash, so a new wait cannot start between the ownership
        // check and the hand-off.
        synchronized (SplashScreen.class)
        {
            if (waitThread != Thread.currentThread())
                return;
            // Show the next screen once the screens asked for so far are up, behind an alert among them
            final Displayable next = nextDisplayable;
            // The switch runs on the UI thread after events already queued.
            DISPLAY.callSerially(new Runnable()
            {
                public void run()
                {
                    if (DISPLAY.getCurrent() instanceof Alert)
                        DISPLAY.setCurrent((Alert)DISPLAY.getCurrent(), next);
                    else
                        DISPLAY.setCurrent(next);
                }
            });
            // Cleared so a later wait does not reuse this screen; next already holds it for the
            // queued call.
            nextDisplayable = null;
        }
    }

    // called when we are ready to start the animation
    public static synchronized final void showSplash(boolean animation)
    {
            // A SplashScreen must have been constructed first, since instance and DISPLAY come
            // from the constructor.
            DISPLAY.setCurrent(instance);                       // Set this instance as the current screen
            running = true;                                     // Set the running flag
            // start the wait thread
            waitThread = new Thread(instance);
            // waitThread is replaced before start, so any older thread sees it no longer owns the
            // wait and exits without showing anything.
            waitThread.start();
    }
    
    // stop the animation and show the next screen
    public static final void setNextDisplayable(Displayable d) 
    {
        // Stored before running is cleared, so the ending thread hands off to d.
        nextDisplayable = d;                                    // store the next displayable
        running = false;                                        // Signal the thread to end as soon as it finishes one cycle
    }
}
