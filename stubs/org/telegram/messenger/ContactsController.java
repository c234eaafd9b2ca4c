package org.telegram.messenger;

/**
 * Stand-in for the messenger host's contacts: only the display-name rule.
 */
public class ContactsController {

    /** First and last name joined by a space; a missing part is left out. */
    public static String formatName(String firstName, String lastName) {
        StringBuilder result = new StringBuilder();
        if (firstName != null && firstName.trim().length() > 0) {
            result.append(firstName.trim());
        }
        if (lastName != null && lastName.trim().length() > 0) {
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(lastName.trim());
        }
        return result.toString();
    }
}
