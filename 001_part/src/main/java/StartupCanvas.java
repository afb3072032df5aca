import javax.microedition.midlet.MIDlet;

// Startup screen: intro images, locale detection and the first dialog.

public final class StartupCanvas extends ScreenController
{
    // Start-menu state.
	public byte state2;
	// Target of the intro images.
	public FlippableSprite menu2;
	// Time spent in the current state.
	public int elapsed;
	// When set, the intro images are skipped.
	public boolean paused;
	// Index of the next intro image.
	public int attempts;

	public ParseContext pending;

	@Override
	public final void onKey(int keyCode, int delta)
	{
		if ((target != null) && SudokuGame.isStatusOk(target) && (state2 == 0))
		{
			initialize();
			SudokuGame.changeState((byte)2, this);
		}
		else {
			super.onKey(keyCode, delta);
		}

		switch (state2)
		{
            // Intro images
			case 2:
				if (paused)
				{
					paused = false;
					SudokuGame.changeState((byte)3, this);
                    elapsed = 0;
					return;
				}

				elapsed += delta;
				
				if (elapsed < 750)
					break;
				
				if (attempts < 4)
				{
					SudokuGame.setSource((Tile)SudokuGame.getNode(attempts, target), menu2);
					elapsed = 0;
					attempts++;
					break;
				}

				SudokuGame.changeState((byte)3, this);
				elapsed = 0;
				return;

			case 3:
				if (elapsed <= 3000)
					elapsed += delta;

				if (elapsed > 3000)
					SudokuGame.changeState((byte)4, this);
				break;

			case 4:
				SudokuGame.unbindScreen(this, SudokuGame.cache.game.screenList);
				
				SudokuGame.popFrame(0);
				
				SudokuGame game = (SudokuGame)SudokuGame.cache.game;
				
				if (game.mode2 == 0)
				{
                    short localeId;
					// Use the locale if it was already determined.
					if (SudokuGame.fieldStep != 0)
					{
						localeId = SudokuGame.fieldStep;
					}
                    else {
						CharBuffer propertyKey = SudokuGame.fromString("Force-Locale");
						
                        String property = "NULL";

                        try {
                            property = ((MIDlet)SudokuGame.cache.midlet).getAppProperty(SudokuGame.toJavaString(propertyKey));
                        } catch (NullPointerException e) {
                        }
                        
                        if (property == null) {
                        	property = "NULL";
                        }
							
						CharBuffer localeName = new CharBuffer(SudokuGame.fromString(property));
                        SudokuGame.fieldStep = SudokuGame.detectLanguage(localeName);
                        
                        if (SudokuGame.fieldStep == 2) {
                            localeId = SudokuGame.fieldStep = 2;
                        } else {
							if (SudokuGame.fieldStep == 1) {
								String res = "NULL";
								try {
									res = System.getProperty("microedition.locale");
								} catch (Exception e) {
								}

								if (res == null) {
									res = "NULL";
								}
								SudokuGame.fieldStep = SudokuGame.detectLanguage(SudokuGame.fromString(res));
							}
							
							SudokuGame.fieldStep = SudokuGame.findMatchingId(SudokuGame.fieldStep);
								
							if (SudokuGame.fieldStep == 1) {
								CharBuffer prefix = SudokuGame.subString(0, 5, localeName);
								if (SudokuGame.equalsString(SudokuGame.fromString("auto-"), prefix)) {
									SudokuGame.fieldStep = SudokuGame.findMatchingId(SudokuGame.detectLanguage(SudokuGame.subString(5, -1, localeName)));
								}
							}
							
							if (SudokuGame.fieldStep == 1) {
								SudokuGame.fieldStep = 2;
							}

							localeId = SudokuGame.fieldStep;
						}
					}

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

					SudokuGame.showDialog(game, dialog);
					SudokuGame.openDialog((byte)2, dialog, -2);
				}
				else
				{
					Dialog dialog = new Dialog((byte)17);

					SudokuGame.showDialog(game, dialog);
					SudokuGame.openDialog((byte)2, dialog, -2);
				}
		}
	}

	@Override
    public final boolean tryDispatch(Widget ofs, int sizeW, int sizeH)
	{
		switch (sizeW)
		{

			case -121:

			case -60 - 60:

			this.paused = false;
			
			return true;

			default:
			return super.tryDispatch(ofs, sizeW, sizeH);
		}
	}

    // Called once the screen's page is loaded.
	public final void initialize()
	{
		if ((target != null) && SudokuGame.isStatusOk(target))
		{
			if (state2 == 0)
			{
				menu = (Container)SudokuGame.getNode(4, target);
				menu2 = (FlippableSprite)SudokuGame.getNode(5, target);
				SudokuGame.registerSprite((SpriteFilter)this);
				SudokuGame.attachMenu(this, menu);
				SudokuGame.bindScreen(this, SudokuGame.cache.game.screenList);
			}
			else
				SudokuGame.changeState(state2, this);

			SudokuGame.showScreen(false, (SudokuGame)SudokuGame.cache.game);
		}
	}

	public StartupCanvas(byte id)
	{
		super(id);
		state2 = 0;
	}

	@Override
	public final void release()
	{
		menu2 = null;
		pending = null;
		super.release();
		SudokuGame.releasePage((byte)36, (SudokuGame)SudokuGame.cache.game);
	}
}
