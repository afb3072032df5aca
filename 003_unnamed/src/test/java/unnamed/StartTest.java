package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import harness.Phone;

/** The client starts to its sign-in screen, with the tables the recovery had lost: line breaks and strings. */
public class StartTest {
    private Mail mail;

    /**
     * Tests that need no client leave mail null.
     */
    @After
    public void stop() throws Exception {
        if (mail != null) {
            mail.stop();
        }
    }

    @Test
    public void startsToTheSignInScreen() throws Exception {
        mail = Mail.start();
        Object screen = mail.screen();
        assertEquals("Sign in", Mail.get(screen, "title"));
        assertEquals("[Sign in, Exit]", labels(mail.app()));
        assertEquals("Remember me on this phone", Mail.get(Mail.get(screen, "rememberItem"), "label"));
    }

    /**
     * The labels in the order the phone gives the commands, as "[Sign in, Exit]".
     */
    static String labels(javax.microedition.lcdui.Displayable d) {
        java.util.List<String> labels = new java.util.ArrayList<String>();
        for (javax.microedition.lcdui.Command c : Phone.commands(d)) {
            labels.add(c.getLabel());
        }
        return labels.toString();
    }

    @Test
    public void breaksLinesWhereTheUnicodeRulesAllow() {
        assertTrue(AppHost.canBreakBetween(' ', 'a'));
        assertFalse(AppHost.canBreakBetween('a', 'b'));
        assertFalse(AppHost.canBreakBetween('a', ' '));
        assertFalse(AppHost.canBreakBetween('a', ','));
        assertTrue(AppHost.canBreakBetween('-', 'b'));
        assertFalse(AppHost.canBreakBetween('(', 'a'));
        // A CR LF pair stays whole; the break comes after the LF.
        assertFalse(AppHost.canBreakBetween('\r', '\n'));
        assertTrue(AppHost.canBreakBetween('\n', 'a'));
        assertFalse(AppHost.canBreakBetween('1', '%'));
        assertTrue(AppHost.canBreakBetween('\u4e00', '\u4e8c'));
        // Ideographs may break between each other, but not before the ideographic full stop.
        assertFalse(AppHost.canBreakBetween('\u4e00', '\u3002'));
        assertFalse(AppHost.canBreakBetween('a', '\u00a0'));
        assertTrue(AppHost.canBreakBetween('\uac00', '\uac01'));
    }

    /** A strings table of the locales given, two strings each, as the build's tool makes it. */
    private static byte[] table(String... locales) throws Exception {
        // Builds the table the way the build does: the same JVM runs the tool from its source
        // file.
        Path folder = Files.createTempDirectory("strings");
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "src/build/Strings.java", folder.resolve("strings.dat").toString()));
        for (String locale : locales) {
            Path file = folder.resolve(locale + ".txt");
            // Two strings per locale, e.g. "0=one de" and "1=two de" for de.
            Files.write(file, ("0=one " + locale + "\n1=two " + locale + "\n").getBytes("UTF-8"));
            command.add(file.toString());
        }
        // The tool must end with 0, or there is no table to read.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return Files.readAllBytes(folder.resolve("strings.dat"));
    }

    @Test
    public void readsTheStringsOfTheBestLocale() throws Exception {
        mail = Mail.start();
        Method read = mail.type("AppSession").getMethod("readStringResources", String.class, InputStream.class);
        byte[] three = table("en", "de", "de_DE");
        // "de-AT" has no table of its own, so it falls back to "de"; a hyphen separates like an
        // underscore.
        assertArrayEquals(new String[] { "one de", "two de" }, (String[]) read.invoke(null, "de-AT", new ByteArrayInputStream(three)));
        assertArrayEquals(new String[] { "one de_DE", "two de_DE" }, (String[]) read.invoke(null, "de_DE", new ByteArrayInputStream(three)));
        // With no match, the first table written is used: "en" here, "de" in the next case.
        assertArrayEquals(new String[] { "one en", "two en" }, (String[]) read.invoke(null, "fr", new ByteArrayInputStream(three)));
        assertArrayEquals(new String[] { "one de", "two de" }, (String[]) read.invoke(null, "xx-YY-extra", new ByteArrayInputStream(table("de", "en"))));
        byte[] bad = new byte[] { 1, 2, 0, 2, 0, 1 };
        try {
            read.invoke(null, "en", new ByteArrayInputStream(bad));
            throw new AssertionError("a table without its signature was read");
        } catch (InvocationTargetException e) {
            assertEquals("Bum string resources signature", e.getCause().getMessage());
        }
        assertEquals("Inbox", mail.type("AppSession").getMethod("getString", int.class).invoke(null, 109));
    }
}
