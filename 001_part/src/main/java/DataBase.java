// The base of a font's metrics.
public abstract class DataBase {
}
