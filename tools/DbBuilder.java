// Builds the two bundled SQLite databases (raw resources sl_v2 and sl_tbc_v2) from the SQL text in src/main/db.
// Run by Maven in process-classes with the Java source launcher and the test class path (sqlite-jdbc is a test
// dependency, so the app never carries it):  java -cp <class path> tools/DbBuilder.java <sql dir> <out dir> <name>...
// For each name it runs <sql dir>/<name>.sql on a new database and writes <out dir>/<name>; a file whose bytes did not
// change is left alone, so tools/aapt.sh repackages only when a database really changed.
// The SQL gets one function, enc(text): the app's own Utility.encryptString with the key its readers decrypt with
// (SecondaryCredentials keyD + Credentials keyD), called by reflection on the compiled app classes. While
// app.core.Utility is not compiled yet, the databases are not built and the empty placeholders stay.
// Script format: statements end with ";" at the end of a line; lines starting with "--" are comments.
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.sqlite.Function;

public class DbBuilder {

    public static void main(String[] args) throws Exception {
        File sqlDir = new File(args[0]);
        File outDir = new File(args[1]);
        Method encrypt;
        Object utility;
        String key;
        try {
            Class<?> utilityClass = Class.forName("app.core.Utility");
            utility = utilityClass.getMethod("getInstance").invoke(null);
            encrypt = utilityClass.getMethod("encryptString", String.class, String.class);
            key = keyD("app.security.SecondaryCredentials") + keyD("app.security.Credentials");
        } catch (ClassNotFoundException e) {
            System.out.println("db: " + e.getMessage() + " is not compiled yet; the databases are not built (placeholders kept)");
            return;
        }
        outDir.mkdirs();
        for (String name : Arrays.copyOfRange(args, 2, args.length)) {
            File sql = new File(sqlDir, name + ".sql");
            File tmp = new File(outDir, name + ".tmp");
            Files.deleteIfExists(tmp.toPath());
            int count;
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + tmp.getPath())) {
                Function.create(db, "enc", new Function() {
                    @Override
                    protected void xFunc() throws SQLException {
                        String plain = value_text(0);
                        try {
                            result(plain == null ? null : (String) encrypt.invoke(utility, plain, key));
                        } catch (ReflectiveOperationException e) {
                            throw new SQLException("enc: " + e.getCause(), e);
                        }
                    }
                }, 1, Function.FLAG_DETERMINISTIC);
                count = run(db, sql);
            }
            File out = new File(outDir, name);
            if (out.exists() && Arrays.equals(Files.readAllBytes(out.toPath()), Files.readAllBytes(tmp.toPath()))) {
                Files.delete(tmp.toPath());
                System.out.println("db: " + name + " up to date");
            } else {
                Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.out.println("db: " + name + " built, " + count + " statements, " + out.length() + " bytes");
            }
        }
    }

    private static String keyD(String className) throws ReflectiveOperationException {
        Class<?> c = Class.forName(className);
        Object credentials = c.getMethod("getInstance").invoke(null);
        return (String) c.getMethod("getKeyD").invoke(credentials);
    }

    /** Runs the script one statement at a time in one transaction; returns the number of statements. */
    private static int run(Connection db, File sql) throws Exception {
        int count = 0;
        int line = 0;
        StringBuilder statement = new StringBuilder();
        db.setAutoCommit(false);
        try (Statement st = db.createStatement()) {
            for (String text : Files.readAllLines(sql.toPath(), StandardCharsets.UTF_8)) {
                line++;
                if (text.trim().startsWith("--") || (statement.length() == 0 && text.trim().isEmpty())) {
                    continue;
                }
                statement.append(text).append('\n');
                if (text.trim().endsWith(";")) {
                    try {
                        st.executeUpdate(statement.toString());
                    } catch (SQLException e) {
                        throw new SQLException(sql + ":" + line + ": " + e.getMessage(), e);
                    }
                    statement.setLength(0);
                    count++;
                }
            }
        }
        if (statement.toString().trim().length() != 0) {
            throw new SQLException(sql + ": statement without a closing ';' at the end");
        }
        db.commit();
        return count;
    }
}
