// Stand-in for Restlet's Series: an ordered list of name/value pairs such as HTTP headers.
package org.restlet.util;

import java.util.ArrayList;
import java.util.List;

public class Series<T> {

    private final List<String[]> entries = new ArrayList<String[]>();

    public void add(String name, String value) {
        entries.add(new String[] { name, value });
    }

    public String getFirstValue(String name) {
        for (String[] entry : entries) {
            if (entry[0].equalsIgnoreCase(name)) {
                return entry[1];
            }
        }
        return null;
    }

}
