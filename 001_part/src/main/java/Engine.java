// The engine under the name some files give it: one class with SudokuGame2.
public final class Engine extends SudokuGame2 {
}
