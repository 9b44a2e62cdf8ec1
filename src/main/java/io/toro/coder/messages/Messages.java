/*
 * Each method reads one fixed key from the bundle, loaded once when the class initializes; the
 * methods with an argument pass it to MessageFormat to fill the text's placeholders.
 */
package io.toro.coder.messages;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages shared by the IDE, read from the Messages.properties bundle beside this class.
 */
public final class Messages {

    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(Messages.class.getName());

    private Messages() {
    }

    public static String cannotBeBlank(String field) {
        return MessageFormat.format(resourceBundle.getString("cannot_be_blank"), field);
    }

    public static String name() {
        return resourceBundle.getString("name");
    }

    public static String maximumLengthIs(int length) {
        // MessageFormat groups an int by locale, so 1000 reads 1,000 in English.
        return MessageFormat.format(resourceBundle.getString("maximum_length_is"), length);
    }

    public static String onlyAlphanumHyphen(String field) {
        return MessageFormat.format(resourceBundle.getString("only_alphanum_hyphen"), field);
    }
}
