package app.ui;

/**
 * A stored form login: user name and password, with a kind byte.
 */
public final class Pair {
    String user;
    String password;
    byte kind;

    Pair(String user, String password, byte kind) {
        this.user = user;
        this.password = password;
        this.kind = kind;
    }
}
