package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

// The texts of the user interface. Each language is a resource /lang<N>.txt in UTF-8:
// its first line is the name of the language, then one line for each text id from 0.
public final class Strings {

    private static String[] texts = new String[0];

    public static final void load() {
        byte[] language = Storage.fetch("language");
        Vector lines = Strings.read(language == null ? 0 : language[0]);
        if( lines == null )
            lines = Strings.read(0);
        Strings.texts = new String[lines.size() - 1];
        for( int i = 0; i < Strings.texts.length; i++ )
            Strings.texts[i] = (String)lines.elementAt(i + 1);
    }

    public static final String get( int id ) {
        if( id < Strings.texts.length ) return Strings.texts[id];
        return "";
    }

    public static final String[] getLanguageNames() {
        Vector names = new Vector();
        Vector lines = null;
        while( (lines = Strings.read(names.size())) != null )
            names.addElement(lines.elementAt(0));
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    // The choice is stored and takes effect at the next start.
    public static final void setLanguage( byte language ) {
        Storage.store("language", new byte[] { language });
    }

    // The lines of a language's table, or null if there is no such language.
    private static final Vector read( int language ) {
        InputStream in = Strings.class.getResourceAsStream("/lang" + language + ".txt");
        if( in == null ) return null;
        Vector lines = new Vector();
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while( (c = reader.read()) != -1 ) {
                if( c == '\n' ) {
                    lines.addElement(line.toString());
                    line = new StringBuffer();
                }
                else if( c != '\r' )
                    line.append((char)c);
            }
            if( line.length() > 0 ) lines.addElement(line.toString());
            reader.close();
        }
        catch( Exception e ) {
            System.out.println(e.toString());
        }
        return lines;
    }
}
