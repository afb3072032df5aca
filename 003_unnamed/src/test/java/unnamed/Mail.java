package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import harness.Phone;
import mailserver.MailServer;

/**
 * The mail client on a phone of the harness, against a stand-in server of its own, driven as a user
 * drives it. The MIDlet's classes are its class loader's, so the client's objects are reached by name.
 */
final class Mail {
    /**
     * Key codes handed to phone.press for the up, down and fire keys.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5;

    final MailServer server;
    final Phone phone;

    private Mail(MailServer server, Phone phone) {
        this.server = server;
        this.phone = phone;
    }

    /** Starts a stand-in server on a free port and the client, to its first screen. */
    static Mail start() throws Exception {
        return start("");
    }

    /** As start, with more lines for the JAD. */
    static Mail start(String jad) throws Exception {
        // Port 0 takes a free port, so no fixed port is needed; the server's own JAD lines come
        // first and the caller's lines are appended after them.
        MailServer server = new MailServer(MailServer.defaultStore(), 0);
        Mail mail = new Mail(server, Phone.start("com.google.gm.MiniGMail", server.jad() + jad));
        mail.waitForScreen("SignInScreen");
        return mail;
    }

    /** Starts the client signed in as alice, on her inbox. */
    static Mail signedIn() throws Exception {
        Mail mail = start();
        mail.signIn("alice", "secret", true);
        mail.waitForRows(3);
        return mail;
    }

    /** What another client does: signs in as the user and sends the form, the server's answer. */
    String post(String user, String form) throws Exception {
        // The token is the first line of the login answer. A failed login still yields a first
        // line, and the next request sends it as the token.
        String token = request("v=login&user=" + user + "&pw=secret").split("\n")[0];
        return request(form + "&at=" + token);
    }

    private String request(String form) throws Exception {
        // Every request is a POST of the form to /m; setDoOutput is what makes HttpURLConnection
        // send a POST.
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(server.getUrl() + "/m").openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(form.getBytes("UTF-8"));
        // The \A delimiter reads the whole answer as one token. An empty answer has no token,
        // hence the empty string.
        java.util.Scanner in = new java.util.Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A");
        return in.hasNext() ? in.next() : "";
    }

    /** The conversations of the account in the server's store. */
    java.util.List<mailserver.MailStore.Conversation> threads(String user) {
        return server.store.account(user).threads;
    }

    mailserver.MailStore.Conversation thread(String user, String id) {
        return server.store.account(user).thread(id);
    }

    void stop() throws Exception {
        phone.stop();
        server.stop();
    }

    // ---- reflection on the client's objects ----

    static Object get(Object object, String name) {
        // Walks up through the superclasses, since getDeclaredField sees only the fields declared
        // on one class. The first match wins, so a subclass field hides a same-named field above
        // it.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name + " in " + object);
    }

    /**
     * Matches by name and argument count only. Among overloads of the same arity, the first one
     * reflection lists is taken. A wrong argument type, or an exception thrown by the client,
     * comes back as an AssertionError.
     */
    static Object call(Object object, String name, Object... args) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(object, args);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name + " in " + object);
    }

    /** The class of the client of that name (the MIDlet's class loader's). */
    Class<?> type(String name) throws ClassNotFoundException {
        // Loading must go through the MIDlet's loader. A class from the test's own loader would be
        // a different class, and its statics would not be those of the running client.
        return Class.forName("unnamed." + name, true, phone.midlet().getClass().getClassLoader());
    }

    // ---- the screens ----

    Canvas app() {
        // Text boxes and alerts replace the canvas, so this blocks until the client's canvas is
        // current again.
        Phone.waitFor("the client's canvas", () -> phone.current() instanceof Canvas);
        return (Canvas) phone.current();
    }

    /** The screen shown (a BaseScreen). */
    Object screen() {
        return call(app(), "getCurrent");
    }

    String screenName() {
        // While a text box or alert is shown there is no client screen, so the name is empty
        // instead of a failed cast.
        Object screen = phone.current() instanceof Canvas ? screen() : null;
        return screen == null ? "" : screen.getClass().getSimpleName();
    }

    Object waitForScreen(final String className) {
        // A screen with an open dialog does not count yet, so callers act only on the screen
        // itself.
        Phone.waitFor("the screen " + className, () -> className.equals(screenName()) && call(app(), "getDialog") == null);
        return screen();
    }

    /** The items of the screen shown. */
    Vector<Object> items() {
        Vector<Object> items = new Vector<Object>();
        // The screen keeps surfaces that wrap its items; the item itself is each surface's target.
        Vector<?> surfaces = (Vector<?>) get(screen(), "items");
        for (Object surface : surfaces) {
            items.add(get(surface, "target"));
        }
        return items;
    }

    Object focused() {
        return call(screen(), "getCurrentItem");
    }

    /** The rows of a list of conversations: their MessageThread. */
    Vector<Object> rows() {
        Vector<Object> rows = new Vector<Object>();
        for (Object item : items()) {
            if (item.getClass().getSimpleName().equals("MenuRowItem")) {
                rows.add(get(item, "style"));
            }
        }
        return rows;
    }

    /** Waits for the rows, then for the list's handling to end: a list as long as the last lands just after its dialog closes. */
    void waitForRows(final int count) {
        // A dialog still open does not count, even when the row count already matches.
        Phone.waitFor(count + " rows", () -> call(app(), "getDialog") == null && rows().size() == count);
        phone.settle();
    }

    /** The subjects of the rows shown. */
    Vector<String> subjects() {
        Vector<String> subjects = new Vector<String>();
        for (Object row : rows()) {
            subjects.add((String) get(row, "title"));
        }
        return subjects;
    }

    /** Focuses the item of the index on the screen shown. */
    void focus(int index) {
        call(screen(), "setFocusIndex", index);
    }

    // ---- what a user does ----

    void press(int keyCode) {
        phone.press(keyCode);
    }

    /** Types into a text field: fire opens its text box, the text, OK. */
    void type(Object field, String text) {
        focusItem(field);
        press(FIRE);
        Phone.waitFor("a text box", () -> phone.current() instanceof TextBox);
        ((TextBox) phone.current()).setString(text);
        // The search box confirms with Search, and any other text box with OK.
        phone.command(phone.current() instanceof TextBox && "Search".equals(((TextBox) phone.current()).getTitle()) ? "Search" : "OK");
        // Blocks until the client's canvas is back before the next step.
        app();
    }

    /** Fire on a check box. */
    void toggle(Object item) {
        focusItem(item);
        press(FIRE);
    }

    void focusItem(Object item) {
        Vector<Object> items = items();
        for (int i = 0; i < items.size(); i++) {
            // Compared by identity, so an equal but different item is not found.
            if (items.get(i) == item) {
                focus(i);
                return;
            }
        }
        throw new AssertionError("not on the screen: " + item);
    }

    void signIn(String user, String password, boolean remember) {
        Object screen = waitForScreen("SignInScreen");
        type(get(screen, "userField"), user);
        type(get(screen, "passwordField"), password);
        if ((Boolean) get(get(screen, "rememberItem"), "checked") != remember) {
            toggle(get(screen, "rememberItem"));
        }
        phone.command("Sign in");
    }

    /** Opens the menu and chooses the item of the texts shown, a submenu's first. */
    void menu(String... path) {
        phone.command("Menu");
        Object menu = get(screen(), "overlay");
        for (String label : path) {
            Vector<?> surfaces = (Vector<?>) get(menu, "items");
            int index = -1;
            for (int i = 0; i < surfaces.size(); i++) {
                String itemLabel = (String) get(get(surfaces.get(i), "target"), "text");
                // An exact label always wins. A prefix counts only while nothing has matched yet,
                // so the first item starting with the text is kept unless a later item equals it.
                if (itemLabel != null && (itemLabel.equals(label) || index < 0 && itemLabel.startsWith(label))) {
                    index = i;
                }
            }
            if (index < 0) {
                throw new AssertionError("no item " + label + " in the menu");
            }
            call(menu, "setFocusIndex", index);
            // A submenu makes the next label be looked up in it. A leaf leaves the next lookup in
            // the same menu.
            Object submenu = get(get(surfaces.get(index), "target"), "submenu");
            if (label.startsWith("Exit")) {
                // the client ends while the key is handled: nothing is left to settle
                org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
                return;
            }
            press(FIRE);
            if (submenu != null) {
                menu = submenu;
            }
        }
    }

    /** The texts of an alert shown over the client, then back to it. */
    String alert() {
        Phone.waitFor("an alert", () -> phone.current() instanceof javax.microedition.lcdui.Alert);
        String text = ((javax.microedition.lcdui.Alert) phone.current()).getString();
        // OK dismisses the alert and brings the client back.
        phone.command("OK");
        return text;
    }
}
