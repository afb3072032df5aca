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
					if (variant == 0) {
						source = (CharBuffer) SudokuGame2.getChild(10, owner);
					} else {
						source = (CharBuffer) SudokuGame2.getChild(11, owner);
					}

					SudokuGame2.appendChars(source.digits, bodyText);

					if (mode != 5) {
						SudokuGame2.appendChars(((CharBuffer) SudokuGame2
								.getChild(13 + mode, owner)).digits, bodyText);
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
					SudokuGame2.selectItem(1, false, false, true, (ItemList) children);
					break;
				default:
					break;
		}

		SudokuGame2.appendChars(((CharBuffer) SudokuGame2.getChild(titleIndex, owner)).digits, titleText);
		SudokuGame2.appendChars(((CharBuffer) SudokuGame2.getChild(bodyIndex, owner)).digits, bodyText);
		SudokuGame2.setText(titleText, (Pair) SudokuGame2.getChild(5, owner));
		Pair body = (Pair) SudokuGame2.getChild(6, owner);
		SudokuGame2.setText(bodyText, body);
		((Toggle) SudokuGame2.getChild(7, owner)).selected = (byte) leftLabel;
		((Toggle) SudokuGame2.getChild(8, owner)).selected = (byte) rightLabel;
		SudokuGame2.setFlag(true, widget);
		ScrollList list = (ScrollList) SudokuGame2.getChild(4, owner);
		SudokuGame2.setSize(body.width, (short) (body.second * 24), body);
		SudokuGame2.layoutLine(list);
	}

    public ModeMenu(byte type) {
		super(type);
	}
}
