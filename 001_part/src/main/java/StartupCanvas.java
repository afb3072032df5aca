/*
 * Runs a tick-driven startup sequence: once the screen's page is loaded, initialize wires the menu
 * and intro sprite. State 2 then shows up to four intro images 750 ms apart, state 3 waits 3000
 * ms, and state 4 stops the timer, settles the language once and opens dialog 17. Two key codes
 * set paused, which cuts state 2 short. release drops the sprite references and releases page 36.
 */
import javax.microedition.midlet.MIDlet;

// Startup screen: intro images, locale detection and the first dialog.

public final class StartupCanvas extends ScreenController
{
    // Start-menu state.
	public byte startState;
	// Target of the intro images.
	public FlippableSprite introSprite;
	// Time spent in the current state.
	public int elapsed;
	// When set, the intro images are skipped.
	public boolean paused;
	// Index of the next intro image.
	public int imageIndex;

	public ParseContext pending;

	@Override
	public final void onTick(int time, int delta)
	{
		// Until the page loads in state 0, ticks go to the superclass; the first tick after
		// loading runs initialize and switches to state 2.
		if ((target != null) && SudokuGame2.isLoaded(target) && (startState == 0))
		{
			initialize();
			SudokuGame2.changeState((byte)2, this);
		}
		else {
			super.onTick(time, delta);
		}

		switch (startState)
		{
            // Intro images
			case 2:
				if (paused)
				{
					// A skip request jumps to state 3 with elapsed reset, leaving the remaining
					// images unshown.
					paused = false;
					SudokuGame2.changeState((byte)3, this);
                    elapsed = 0;
					return;
				}

				elapsed += delta;
				
				// Images 0 to 3 appear at 750, 1500, 2250 and 3000 ms, and state 3 starts at 3750
				// ms, since elapsed is reset after each one.
				if (elapsed < 750)
					break;
				
				if (imageIndex < 4)
				{
					SudokuGame2.setSource((Tile)SudokuGame2.getData(imageIndex, target), introSprite);
					elapsed = 0;
					imageIndex++;
					break;
				}

				SudokuGame2.changeState((byte)3, this);
				elapsed = 0;
				return;

			case 3:
				// elapsed stops growing once past 3000, and from then on each tick requests state
				// 4.
				if (elapsed <= 3000)
					elapsed += delta;

				if (elapsed > 3000)
					SudokuGame2.changeState((byte)4, this);
				break;

			case 4:
				SudokuGame2.unregisterTimer(this, SudokuGame2.cache.screen.ticker);
				
				SudokuGame2.popFrame(0);
				
				SudokuGame2 game = (SudokuGame2)SudokuGame2.cache.screen;
				
				// When mode2 is 0 the language is worked out first; otherwise the dialog opens
				// directly.
				if (game.mode2 == 0)
				{
                    short localeId;
					// Use the locale if it was already determined.
					if (SudokuGame2.fieldStep != 0)
					{
						localeId = SudokuGame2.fieldStep;
					}
                    else {
						CharBuffer propertyKey = SudokuGame2.fromString("Force-Locale");
						
                        String property = "NULL";

                        // Both a thrown NullPointerException and a missing attribute leave the
                        // placeholder "NULL".
                        try {
                            property = ((MIDlet)SudokuGame2.cache.midlet).getAppProperty(SudokuGame2.toJavaString(propertyKey));
                        } catch (NullPointerException e) {
                        }
                        
                        if (property == null) {
                        	property = "NULL";
                        }
							
						CharBuffer localeName = new CharBuffer(SudokuGame2.fromString(property));
                        SudokuGame2.fieldStep = SudokuGame2.detectLanguage(localeName);
                        
                        // A result of 2 is taken as is; a result of 1 falls back to the
                        // microedition.locale system property.
                        if (SudokuGame2.fieldStep == 2) {
                            localeId = SudokuGame2.fieldStep = 2;
                        } else {
							if (SudokuGame2.fieldStep == 1) {
								String res = "NULL";
								try {
									res = System.getProperty("microedition.locale");
								} catch (Exception e) {
								}

								if (res == null) {
									res = "NULL";
								}
								SudokuGame2.fieldStep = SudokuGame2.detectLanguage(SudokuGame2.fromString(res));
							}
							
							SudokuGame2.fieldStep = SudokuGame2.findMatchingId(SudokuGame2.fieldStep);
								
							// Still 1: a Force-Locale value starting with "auto-" is detected
							// again from the text after those five characters.
							if (SudokuGame2.fieldStep == 1) {
								CharBuffer prefix = SudokuGame2.subString(0, 5, localeName);
								if (SudokuGame2.equalsString(SudokuGame2.fromString("auto-"), prefix)) {
									SudokuGame2.fieldStep = SudokuGame2.findMatchingId(SudokuGame2.detectLanguage(SudokuGame2.subString(5, -1, localeName)));
								}
							}
							
							// Anything still unmatched defaults to 2.
							if (SudokuGame2.fieldStep == 1) {
								SudokuGame2.fieldStep = 2;
							}

							localeId = SudokuGame2.fieldStep;
						}
					}

                    // Only 4 and 16 are kept; every other id, 2 included, stores 4.
                    switch (localeId)
                    {
						case 4:
						case 16:
							game.mode2 = localeId;
                            break;

						default:
							game.mode2 = 4;
                    }

					Dialog dialog = new Dialog((byte)17);

					SudokuGame2.showDialog(game, dialog);
					SudokuGame2.changeState((byte)2, dialog, -2);
				}
				else
				{
					Dialog dialog = new Dialog((byte)17);

					SudokuGame2.showDialog(game, dialog);
					SudokuGame2.changeState((byte)2, dialog, -2);
				}
		}
	}

	@Override
    public final boolean tryDispatch(Widget ofs, int sizeW, int sizeH)
	{
		switch (sizeW)
		{

			// Codes -121 and -120 request the skip; every other code goes to the superclass.
			case -121:

			case -60 - 60:

			this.paused = true;
			
			return true;

			default:
			return super.tryDispatch(ofs, sizeW, sizeH);
		}
	}

    // Called once the screen's page is loaded.
	public final void initialize()
	{
		if ((target != null) && SudokuGame2.isLoaded(target))
		{
			// State 0 does first-time wiring; any other state is re-entered as it stands.
			if (startState == 0)
			{
				menu = (Container)SudokuGame2.getData(4, target);
				introSprite = (FlippableSprite)SudokuGame2.getData(5, target);
				SudokuGame2.attachSprite((Sprite)this);
				SudokuGame2.attach(this, menu);
				SudokuGame2.registerTimer(this, SudokuGame2.cache.screen.ticker);
			}
			else
				SudokuGame2.changeState(startState, this);

			SudokuGame2.setBusy(false, (SudokuGame2)SudokuGame2.cache.screen);
		}
	}

	public StartupCanvas(byte id)
	{
		super(id);
		startState = 0;
	}

	@Override
	public final void release()
	{
		introSprite = null;
		pending = null;
		super.release();
		SudokuGame2.releasePage((byte)36, (SudokuGame2)SudokuGame2.cache.screen);
	}
}
