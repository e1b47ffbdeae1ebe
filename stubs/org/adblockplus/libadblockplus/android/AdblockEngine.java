// Stand-in for org.adblockplus.libadblockplus.android.AdblockEngine (the ad-block filter engine).
// The real engine is native. This one reads the request filters of the app's rule file, patterns.ini
// (the lines of its "[Subscription filters]" sections), and tells which addresses they match while it is
// enabled. Of the filter syntax it reads what the rules use: "||" (the address's host or a subdomain of
// it), "^" (a separator or the end) and "*" (anything); comments ("!"), exceptions ("@@") and element
// hiding ("##") block no request and are skipped.
package org.adblockplus.libadblockplus.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AdblockEngine {

    private volatile boolean enabled;
    private final List<Pattern> filters = new ArrayList<>();

    public AdblockEngine(File rules, boolean enabled) {
        this.enabled = enabled;
        try (BufferedReader in = new BufferedReader(new FileReader(rules))) {
            boolean inFilters = false;
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.startsWith("[")) {
                    inFilters = line.equals("[Subscription filters]");
                } else if (inFilters && !line.isEmpty() && !line.startsWith("!") && !line.startsWith("@@") && !line.contains("#")) {
                    filters.add(toPattern(line));
                }
            }
        } catch (IOException e) {
            e.printStackTrace(); // no rules: nothing is blocked
        }
    }

    private static Pattern toPattern(String filter) {
        StringBuilder regex = new StringBuilder();
        if (filter.startsWith("||")) {
            regex.append("^[a-z][a-z0-9+.-]*://([^/?#]*\\.)?");
            filter = filter.substring(2);
        }
        for (char c : filter.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '^') {
                regex.append("([^\\w.%-]|$)");
            } else {
                // Options after '$' are matched as literal text here; Adblock Plus reads them as
                // filter options.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }

    /** Whether the engine is enabled and a filter matches the address. */
    public boolean isBlocked(String url) {
        if (!enabled) {
            return false;
        }
        for (Pattern filter : filters) {
            if (filter.matcher(url).find()) {
                return true;
            }
        }
        return false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
