import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step: writes /strings.dat, the string table AppSession reads, from text files of
 * "<index>=<text>" lines, one file a locale ("en.txt" is the locale "en").
 * Usage: java Strings.java <output> <locale file>...
 * Format: u16 0xFAB2, u16 string count, u16 locale count, per locale (UTF name, int offset of its
 * strings after this directory), then per locale its strings as UTF.
 */
public final class Strings {
	public static void main(String[] args) throws IOException {
		List<List<String>> tables = new ArrayList<>();
		int count = 0;
		for (int i = 1; i < args.length; i++) {
			List<String> table = new ArrayList<>();
			for (String line : Files.readAllLines(Paths.get(args[i]), StandardCharsets.UTF_8)) {
				int eq = line.indexOf('=');
				if (line.startsWith("#") || eq < 0) {
					continue;
				}
				int index = Integer.parseInt(line.substring(0, eq).trim());
				while (table.size() <= index) {
					table.add("");
				}
				table.set(index, line.substring(eq + 1).replace("\\n", "\n"));
			}
			tables.add(table);
			count = Math.max(count, table.size());
		}
		ByteArrayOutputStream strings = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(strings);
		int[] offsets = new int[tables.size()];
		for (int t = 0; t < tables.size(); t++) {
			offsets[t] = out.size();
			for (int i = 0; i < count; i++) {
				out.writeUTF(i < tables.get(t).size() ? tables.get(t).get(i) : "");
			}
		}
		Files.createDirectories(Paths.get(args[0]).toAbsolutePath().getParent());
		try (DataOutputStream file = new DataOutputStream(new FileOutputStream(args[0]))) {
			file.writeShort(0xFAB2);
			file.writeShort(count);
			file.writeShort(tables.size());
			for (int t = 0; t < tables.size(); t++) {
				String name = Paths.get(args[t + 1]).getFileName().toString();
				file.writeUTF(name.substring(0, name.lastIndexOf('.')));
				file.writeInt(offsets[t]);
			}
			strings.writeTo(file);
		}
	}
}
