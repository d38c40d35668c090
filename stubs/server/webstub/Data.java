/*
 * Part of the web service stand-in (see StubServer): the in-memory data set, seeded from
 * stubs/server/data.txt. What the app changes is kept here for the server's lifetime.
 */
package webstub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Data {
    public static final class User {
        public final long id;
        public final String login;
        public final String password;
        public final String name;
        public final boolean premium;

        User(String[] f) {
            id = Long.parseLong(f[1]);
            login = f[2];
            password = f[3];
            name = f[4];
            premium = f[5].equals("yes");
        }
    }

    public final Map<Long, User> users = new LinkedHashMap<>();

    public static Data load(String path) throws IOException {
        Data data = new Data();
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "user":
                    User u = new User(f);
                    data.users.put(u.id, u);
                    break;
                default:
                    throw new IllegalArgumentException("unknown record: " + line);
            }
        }
        return data;
    }

    public User userByLogin(String login) {
        for (User u : users.values()) {
            if (u.login.equals(login)) {
                return u;
            }
        }
        return null;
    }
}
