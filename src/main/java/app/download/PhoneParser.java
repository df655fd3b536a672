/*
 * Finds phone-number-like sequences in free text and returns them in order of appearance.
 */
package app.download;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneParser {

    public static ArrayList<String> extractPhoneNumbers(String text) {
        ArrayList<String> result = new ArrayList<String>();
        // Brackets, hyphens and spaces are stripped first, so '+7 (912) 345-67' becomes
        // '+791234567' and matches as one number. Runs of fewer than three digits are dropped.
        String buf = text.replaceAll("[()-]", "");
        buf = buf.replace(" ", "");
        Pattern pattern = Pattern.compile("(\\+)?\\d{3,}");
        Matcher matcher = pattern.matcher(buf);

        while (matcher.find()) {
            result.add(matcher.group());
        }

        return result;
    }

}
