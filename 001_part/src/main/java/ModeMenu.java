/**
 * Dialog that fills its title, body text and two button labels according to variant and mode, then
 * sizes the body to its text and lays out the list.
 */
public final class ModeMenu extends Dialog {
	public int mode;
	public byte variant;

	public final void load() {
		super.load();

		CharBuffer titleText = new CharBuffer();
		CharBuffer bodyText = new CharBuffer();
		int bodyIndex = -1;
		int titleIndex = -1;
		int leftLabel = 0;
		int rightLabel = 0;

		switch (variant) {
				case 0:
				case 1:
					CharBuffer source;
					// Variants 0 and 1 take the body text from entries 10 and 11; unless mode is
					// 5, they append entry 13 plus mode, so mode 2 adds entry 15.
					if (variant == 0) {
						source = (CharBuffer) SudokuGame2.getData(10, target);
					} else {
						source = (CharBuffer) SudokuGame2.getData(11, target);
					}

					SudokuGame2.appendShorts(source.digits, bodyText);

					if (mode != 5) {
						SudokuGame2.appendShorts(((CharBuffer) SudokuGame2
								.getData(13 + mode, target)).digits, bodyText);
						bodyIndex = 18;
						titleIndex = 9;
						leftLabel = 53;
						rightLabel = 52;
					} else {
						bodyIndex = 12;
						titleIndex = 9;
						leftLabel = 54;
						rightLabel = 55;
					}
					break;
				case 3:
					bodyIndex = 22;
					titleIndex = 21;
					leftLabel = 51;
					rightLabel = 1;
					break;
				case 2:
					bodyIndex = 20;
					titleIndex = 19;
					leftLabel = 57;
					rightLabel = 1;
					SudokuGame2.selectItem(1, false, false, true, (ItemList) owner);
					break;
				// Other variants leave both indices at -1 and both labels at 0.
				default:
					break;
		}

		SudokuGame2.appendShorts(((CharBuffer) SudokuGame2.getData(titleIndex, target)).digits, titleText);
		SudokuGame2.appendShorts(((CharBuffer) SudokuGame2.getData(bodyIndex, target)).digits, bodyText);
		SudokuGame2.initSequence(titleText, (ClippedSprite) SudokuGame2.getData(5, target));
		ClippedSprite body = (ClippedSprite) SudokuGame2.getData(6, target);
		SudokuGame2.initSequence(bodyText, body);
		((Toggle) SudokuGame2.getData(7, target)).minValue = (byte) leftLabel;
		((Toggle) SudokuGame2.getData(8, target)).minValue = (byte) rightLabel;
		SudokuGame2.setFlag(true, upButton);
		ScrollList list = (ScrollList) SudokuGame2.getData(4, target);
		// Body height is 24 times body.count, so a count of 3 gives 72.
		SudokuGame2.setSize(body.width, (short) (body.count * 24), body);
		SudokuGame2.layoutLine(list);
	}

    public ModeMenu(byte type) {
		super(type);
	}
}
