// Stand-in for Restlet's ChallengeScheme: names the HTTP Basic authentication scheme.
package org.restlet.data;

public final class ChallengeScheme {

    public static final ChallengeScheme HTTP_BASIC = new ChallengeScheme("HTTP_BASIC");

    private final String name;

    private ChallengeScheme(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

}
