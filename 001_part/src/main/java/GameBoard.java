/**
 * Builds a 9×9 sudoku board, either read back from a saved record or unpacked from a packed puzzle
 * table and then randomly reshuffled. The constructor sets defaults, then branches on the
 * restoring flag of the shared SudokuGame2 screen. For a new board, skipped for kind 1, it picks
 * the variant's next puzzle through a counter kept on that screen. It decodes solution digits into
 * cellFlags and givens into cellValues, then applies quarter turns, a cyclic digit shift and a
 * mirror, each of which keeps a valid sudoku valid. Both paths end by loading the layout table
 * into grid.
 */
public final class GameBoard
{
    public int kind;
    
    // State data.
    public int[] slots = new int[59];
    public int mode;
    public int remaining;
    // Board variant index.
    public int variant;
    /** Gameplay state. */
    public byte phase;
    public byte rotation;

    /** Cell values and flags. */
    public Grid cells;
    
    // Per-grid configs.
    public int[][] grid = new int[6][5];

    public GameBoard(int gameBoard, int gameBoardVariant)
    {
        this.kind = gameBoard;
        this.variant = gameBoardVariant;
        this.rotation = 0;
        this.remaining = 40;
        this.mode = 5;
        this.cells = new Grid();
        for (int index = 0; index < this.slots.length; index++)
            this.slots[index] = -1;
        // Only variants 3 and 4 keep mode 5; every other variant gets mode 4.
        if (this.variant != 3 && this.variant != 4)
            this.mode = 4;
        if (this.kind == 0)
            this.phase = 0;
        else
            this.phase = 3;
        if (((SudokuGame2)SudokuGame2.cache.screen).restoring)
        {
            // Restore from saved data.
            RecordStream inputStream = new RecordStream(SudokuGame2.loadDataFile((byte)this.kind), (byte)0);
            // On an invalid record the defaults above stay in place; finishChunk runs either way.
            if (inputStream.valid)
            {
                // Read order must match the saved layout: phase, kind, variant, mode, 59 slots,
                // then 81 cells of two value bytes and one flag byte, 306 bytes in all.
                this.phase = SudokuGame2.readByte(inputStream);
                this.kind = SudokuGame2.readByte(inputStream);
                this.variant = SudokuGame2.readByte(inputStream);
                this.mode = SudokuGame2.readByte(inputStream);
                for (int index = 0; index < 59; index++)
                    this.slots[index] = SudokuGame2.readByte(inputStream);
                Grid mappingData = this.cells;

                for (int i = 0; i < 81; i++)
                {
                    // Big-endian 16-bit cell value.
                    short value = (short) (((inputStream.data[inputStream.pos] & 0xFF) << 8) + (inputStream.data[inputStream.pos + 1] & 0xFF));
                    inputStream.pos += 2;
                    mappingData.cellValues[i] = value;
                    mappingData.cellFlags[i] = SudokuGame2.readByte(inputStream);
                }
            }
            
            SudokuGame2.finishChunk(inputStream);
        }
        else {
        	Grid mappingData = this.cells;
			int paletteGroup = this.variant;

			for (int i = 0; i < mappingData.cellValues.length; i++) {
				mappingData.cellValues[i] = 0;
			}

			for (int i = 0; i < mappingData.cellFlags.length; i++) {
				mappingData.cellFlags[i] = 0;
			}

			if (this.kind != 1) {

				SudokuGame2 saved = (SudokuGame2)SudokuGame2.cache.screen;

                // Puzzle counts per variant.
				byte[] segmentPool = {40, 50, 50, 40, 20, 0};

                // Index of the puzzle to load.
				int activeBlobCount = 0;

                // Puzzles of earlier variants are skipped first: for variant 2 the base is 40 + 50
                // = 90, and the variant's counter is added to it.
                for (int i = 0; i < paletteGroup; i++) {
                    activeBlobCount += segmentPool[i];
                }

                activeBlobCount += saved.cellValues[paletteGroup];
                // The counter wraps: for variant 1 with 50 puzzles, 49 resets to 0, so the next
                // board starts over at that variant's first puzzle.
                if (saved.cellValues[paletteGroup] == (segmentPool[paletteGroup] - 1)) {
                    saved.cellValues[paletteGroup] = 0;
                } else {
                    saved.cellValues[paletteGroup]++;
                }

                // Puzzle data.
                byte[] segment = (byte[])SudokuGame2.getData(11, SudokuGame2.getPage((byte)13, false, (SudokuGame2)SudokuGame2.cache.screen));

                // Each puzzle takes 51 bytes after a leading byte.
				int index = 1 + 51 * activeBlobCount;

                // Nibble selector.
				int shiftSum = 0;

				// Solution digits come high nibble first; index moves on after each low nibble, so
				// after 81 nibbles it rests on byte 40, whose low nibble starts the given-cell
				// mask; 40.5 bytes plus 81 mask bits fill the 51 bytes.
				for (int i = 0; i < 81; i++) {
					if (shiftSum == 0) {
						mappingData.cellFlags[i] = (byte)((segment[index] & 0xF0) >> 4);
						shiftSum++;
					} else {
						mappingData.cellFlags[i] = (byte)(segment[index] & 0x0F);
						index++;
						shiftSum = 0;
					}
				}

                // Bit position of the given-cell mask.
				shiftSum = 3;
				// A set mask bit marks a given, whose value becomes its solution digit; other
				// cells get value 0, while cellFlags keeps every solution digit.
				for (int i = 0; i < 81; i++) {
					if ((segment[index] & (1 << shiftSum)) != 0) {
						SudokuGame2.setCellValue(i, mappingData.cellFlags[i], mappingData);
						SudokuGame2.setFlag(i, true, mappingData);
					} else {
						SudokuGame2.setCellValue(i, (byte)0, mappingData);
					}

					shiftSum--;
					// Bits run from bit 3 down in the shared byte, then 7 down to 0 in each
					// following byte.
					if (shiftSum < 0) {
						index++;
						shiftSum = 7;
					}
				}

                short rotations = SudokuGame2.randomRange((short)0, (short)3);
                short flip = SudokuGame2.randomRange((short)4, (short)6);
                short digitShift = SudokuGame2.randomRange((short)0, (short)8);

				int rotRowOffs = 0;
				int rotColOffs = 0;

				int[] tempVal = new int[81];
				byte[] tempFlag = new byte[81];

				// rotation
				for (int n = 0;n < rotations; n++) {
					// Snapshot first, since each pass overwrites the arrays it reads from.
					for (int i = 0; i < 81; i++) {
						tempVal[i] = mappingData.cellValues[i];
						tempFlag[i] = mappingData.cellFlags[i];
					}

					rotColOffs = 0;
					// New row r, column j takes old row 8 − j, column r, a clockwise quarter turn;
					// cell 0 takes old cell 72.
					int i = 72;
					while (i < 81) {
						for (int j = 0;j < 9; j++) {
							mappingData.cellValues[j + rotColOffs] = tempVal[i-j*9];
							mappingData.cellFlags[j + rotColOffs] = tempFlag[i-j*9];
						}
						rotColOffs += 9;
						i++;
					}
				}

				for (int i = 0; i < 81; i++) {

					// shift the digit of flagged cells
					if (( mappingData.cellValues[i] & 0x10) >> 4 != 0) {
						// Only cells whose value has bit 0x10 set are shifted; digit 7 with shift
						// 5 gives 12, wrapped to 3.
						int shifted = SudokuGame2.getCellValue(i, mappingData) + digitShift;
						if (shifted > 9) {
							shifted -= 9;
						}
						mappingData.cellValues[i] = mappingData.cellValues[i] & ~0x0F | shifted;
					}
					tempVal[i] = mappingData.cellValues[i];

					// Solution digits get the same offset, so givens still match them; tempVal and
					// tempFlag now hold the shifted board for the mirror.
					mappingData.cellFlags[i] = (mappingData.cellFlags[i] + digitShift) > 9 ? (byte)(mappingData.cellFlags[i] + digitShift - 9) : (byte)(mappingData.cellFlags[i] + digitShift); 
					tempFlag[i] = mappingData.cellFlags[i];
				}

				// flip 4 leaves the board unchanged, 5 and 6 mirror it
				if (flip != 4) {

					// Flip 5 swaps rows 0↔8, 1↔7, 2↔6 and 3↔5; flip 6 swaps the same column pairs
					// inside every row; row or column 4 stays put.
					for (int i = 0; i < 9; i++) {
						rotRowOffs = 0;
						rotColOffs = 0;
						for (int j = 8; j > 4; j--) {
							if (flip == 5) {
								mappingData.cellValues[i + rotRowOffs] = tempVal[i + j * 9];
								mappingData.cellValues[i + j * 9] = tempVal[i + rotRowOffs];
								mappingData.cellFlags[i + rotRowOffs] = tempFlag[i + j * 9];
								mappingData.cellFlags[i + j * 9] = tempFlag[i + rotRowOffs];

								rotRowOffs += 9;
							} else if (flip == 6) {
								mappingData.cellValues[i * 9 + rotColOffs] = tempVal[j + i * 9];
								mappingData.cellValues[j + i * 9] = tempVal[i * 9 + rotColOffs];
								mappingData.cellFlags[i * 9 + rotColOffs] = tempFlag[j + i * 9];
								mappingData.cellFlags[j + i * 9] = tempFlag[i * 9 + rotColOffs];
								rotColOffs++;
							}
						}
					}

					// Re-snapshot, because the band swap below must read the mirrored board.
					for (int i = 0; i < 81; i++) {
						tempVal[i] = mappingData.cellValues[i];
						tempFlag[i] = mappingData.cellFlags[i];
					}

					// Flip 5 then swaps column bands 0–2 and 6–8; flip 6 swaps row bands 0–2 and
					// 6–8.
					for (int i = 0; i < 9; i++) {
						for (int j = 0; j < 3; j++) {
							if (flip == 5) {
								mappingData.cellValues[i * 9 + j] = tempVal[i * 9 + j + 6];
								mappingData.cellValues[i * 9 + j + 6] = tempVal[i * 9 + j];
								mappingData.cellFlags[i * 9 + j] = tempFlag[i * 9 + j + 6];
								mappingData.cellFlags[i * 9 + j + 6] = tempFlag[i * 9 + j];
							} else if (flip == 6) {
								mappingData.cellValues[i + j * 9] = tempVal[i + j * 9 + 54];
								mappingData.cellValues[i + j * 9 + 54] = tempVal[i + j * 9];
								mappingData.cellFlags[i + j * 9] = tempFlag[i + j * 9 + 54];
								mappingData.cellFlags[i + j * 9 + 54] = tempFlag[i + j * 9];
							}
						}
					}

				}
			}
		}
		
        // Grid configuration table.
        byte[] layout = (byte[]) SudokuGame2.getData(12, SudokuGame2.getPage((byte) 13, false, (SudokuGame2)SudokuGame2.cache.screen));
        // Runs on both paths; only the first five rows of the 6×5 grid are filled, so grid[5]
        // keeps zeros.
        for (int v = 0; v < 5; v++)
            for (int w = 0; w < 5; w++)
                this.grid[v][w] = layout[v * 5 + w];
    }
}
