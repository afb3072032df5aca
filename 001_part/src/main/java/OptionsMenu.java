/**
 * Sets each options row to the game's stored settings when the dialog loads. Each row at entry i
 * of the owner list holds an ItemList at child 1. The code selects the row for the setting, sets
 * flags on the matching toggle inside child 5, and hides children 0 to 4. Dialog's own load runs
 * only after every row is set.
 */
public final class OptionsMenu extends Dialog {

	public final void load() {
            SudokuGame2 game = (SudokuGame2) SudokuGame2.cache.screen;

		// checkMode true selects row 0 and false selects row 1; the same mapping is used for every
		// boolean setting below.
		int index = game.checkMode ? 0 : 1;
		SudokuGame2.selectItem(index, false, false, true, (ItemList) SudokuGame2.getChild(1, SudokuGame2.getEntry(0, (ItemList) this.owner)));

		// depth is used directly as the row index, with no mapping.
		int d = game.depth;
		ItemList ls = (ItemList) SudokuGame2.getChild(1, SudokuGame2.getEntry(1, (ItemList) this.owner));
		SudokuGame2.selectItem(d, false, false, true, ls);
		// setFlags marks the toggle at the selected row inside child 5, with the same arguments
		// for every entry.
		SudokuGame2.setFlags((Toggle) SudokuGame2.getChild(d, (Container) SudokuGame2.getChild(5, (Container) ls)), true, false, 2, this);
		// Children 0 to 4 of the list are hidden here; child 5, the toggle container, is left as
		// it is.
		SudokuGame2.setVisible(false, SudokuGame2.getChild(0, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(1, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(2, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(3, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(4, (Container) ls));

		// skinIndex selects the row in the entry 2 list the same way.
		d = game.skinIndex;
		ls = (ItemList) SudokuGame2.getChild(1, SudokuGame2.getEntry(2, (ItemList) this.owner));
		SudokuGame2.selectItem(d, false, false, true, ls);
		SudokuGame2.setFlags((Toggle) SudokuGame2.getChild(d, (Container) SudokuGame2.getChild(5, (Container) ls)), true, false, 2, this);
		SudokuGame2.setVisible(false, SudokuGame2.getChild(0, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(1, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(2, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(3, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(4, (Container) ls));
		// c is the toggle container of the entry 2 list, which the loop below uses.
		Container c = (Container) SudokuGame2.getChild(5, (Container) ls);
		
		// levels above the unlocked maximum get disabled
		for (int i = 6; i > SudokuGame2.maxDifficulty(game); i--) {
			// Example: maxDifficulty 3 disables toggles 6, 5 and 4; a maximum of 6 or more
			// disables none.
			SudokuGame2.setFlag(false, (Toggle) SudokuGame2.getChild(i, c));
		}

		// Entries 3 to 7 repeat the same steps for compactMode, fillMode, solved, animate and
		// confirmed.
		index = game.compactMode ? 0 : 1;
		SudokuGame2.selectItem(index, false, false, true, ls = (ItemList) SudokuGame2.getChild(1, SudokuGame2.getEntry(3, (ItemList) this.owner)));
		SudokuGame2.setFlags((Toggle) SudokuGame2.getChild(index, (Container) SudokuGame2.getChild(5, (Container) ls)), true, false, 2, this);
		SudokuGame2.setVisible(false, SudokuGame2.getChild(0, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(1, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(2, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(3, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(4, (Container) ls));

		index = game.fillMode ? 0 : 1;
		SudokuGame2.selectItem(index, false, false, true, ls = (ItemList) SudokuGame2.getChild(1, SudokuGame2.getEntry(4, (ItemList) this.owner)));
		SudokuGame2.setFlags((Toggle) SudokuGame2.getChild(index, (Container) SudokuGame2.getChild(5, (Container) ls)), true, false, 2, this);
		SudokuGame2.setVisible(false, SudokuGame2.getChild(0, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(1, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(2, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(3, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(4, (Container) ls));

		index = game.solved ? 0 : 1;
		SudokuGame2.selectItem(index, false, false, true, ls = (ItemList) SudokuGame2.getChild(1, SudokuGame2.getEntry(5, (ItemList) this.owner)));
		SudokuGame2.setFlags((Toggle) SudokuGame2.getChild(index, (Container) SudokuGame2.getChild(5, (Container) ls)), true, false, 2, this);
		SudokuGame2.setVisible(false, SudokuGame2.getChild(0, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(1, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(2, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(3, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(4, (Container) ls));

		index = game.animate ? 0 : 1;
		SudokuGame2.selectItem(index, false, false, true, ls = (ItemList) SudokuGame2.getChild(1, SudokuGame2.getEntry(6, (ItemList) this.owner)));
		SudokuGame2.setFlags((Toggle) SudokuGame2.getChild(index, (Container) SudokuGame2.getChild(5, (Container) ls)), true, false, 2, this);
		SudokuGame2.setVisible(false, SudokuGame2.getChild(0, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(1, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(2, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(3, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(4, (Container) ls));

		index = game.confirmed ? 0 : 1;
		SudokuGame2.selectItem(index, false, false, true, ls = (ItemList) SudokuGame2.getChild(1, SudokuGame2.getEntry(7, (ItemList) this.owner)));
		SudokuGame2.setFlags((Toggle) SudokuGame2.getChild(index, (Container) SudokuGame2.getChild(5, (Container) ls)), true, false, 2, this);
		SudokuGame2.setVisible(false, SudokuGame2.getChild(0, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(1, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(2, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(3, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(4, (Container) ls));

		// A mode2 of 4 selects row 0 and 16 selects row 1; any other value leaves index at -1,
		// which is passed on as it is.
		short flags = game.mode2;
		index = -1;
		for (int i = 0; i < 2; i++) {
			int value;
			switch (i) {
				case -1:
					value = 0;
					break;
				case 0:
					value = 4;
					break;
				case 1:
					value = 16;
					break;
				default:
					value = 1;
					break;
			}
			if (flags == value) {
				index = i;
				break;
			}
		}
		// Entry 8 holds the list for mode2.
		SudokuGame2.selectItem(index, false, false, true, ls = (ItemList) SudokuGame2.getChild(1, SudokuGame2.getEntry(8, (ItemList) this.owner)));
		SudokuGame2.setFlags((Toggle) SudokuGame2.getChild(index, (Container) SudokuGame2.getChild(5, (Container) ls)), true, false, 2, this);
		SudokuGame2.setVisible(false, SudokuGame2.getChild(0, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(1, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(2, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(3, (Container) ls));
		SudokuGame2.setVisible(false, SudokuGame2.getChild(4, (Container) ls));
		super.load();
	}

    public OptionsMenu(byte type) {
		super(type);
	}
}
