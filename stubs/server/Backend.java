// Stand-in for the maker's backend server (https://app-backend.example and https://backend.example),
// which is not to be had: file upload/download/erase, user lookup against the prosody stand-in's
// accounts and vCards, the daily notice from a text file per language (daily_notice_<language>.txt
// next to this file), and records of what the SMS gateway and the push service would have been sent.
//
// Run: java Backend.java <run folder> <notice folder>
// The run folder holds backend.p12 (PKCS12, password changeit), prosody-data/, and gets uploads/,
// sms.txt and push.txt. Listens on 127.0.0.1:443.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend
{
    // Log tag
    private static final String LOG_TAG = Backend.class.getSimpleName();

    // Misc constants
    private static final String APP_BACKEND = "app-backend.example";
    private static final String BACKEND = "backend.example";
    private static final String XMPP_DOMAIN = "chat-service.example";
    /**
     * Unlocks both the store in backend.p12 and the private key inside it, so the key must carry
     * the same password as the store.
     */
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private final Path m_uploads;
    private final Path m_prosodyHost;
    private final Path m_notices;
    private final Path m_smsFile;
    private final Path m_pushFile;

    private Backend(Path run, Path notices) throws IOException
    {
        m_uploads = Files.createDirectories(run.resolve("uploads"));
        // Prosody names a host's data folder after the escaped domain, so this resolves to
        // chat%2dservice%2eexample; the account files and the vCard PEP lists are looked up below
        // it.
        m_prosodyHost = run.resolve("prosody-data").resolve(escape(XMPP_DOMAIN));
        m_notices = notices;
        // Neither record file is created here; record creates each on its first line.
        m_smsFile = run.resolve("sms.txt");
        m_pushFile = run.resolve("push.txt");
    }

    public static void main(String[] args) throws Exception
    {
        // args[0] is the run folder and args[1] the notice folder; with fewer arguments this
        // throws before the server starts.
        final Path run = Path.of(args[0]).toAbsolutePath();
        final Backend backend = new Backend(run, Path.of(args[1]).toAbsolutePath());

        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(run.resolve("backend.p12").toFile()))
        {
            keyStore.load(in, STORE_PASSWORD);
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD);
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the JSSE defaults; only the server key is
        // supplied, and no client certificate is requested.
        sslContext.init(kmf.getKeyManagers(), null, null);

        final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        // A cached pool lets requests run at the same time, which is why record is synchronized.
        server.setExecutor(Executors.newCachedThreadPool());
        // One context takes every path; handle itself routes on the Host header, because both host
        // names reach this one listener.
        server.createContext("/", backend::handle);
        server.start();
        log("Listening on 127.0.0.1:443, run folder " + run);
    }

    /**
     * Route a request by host and path
     */

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            final String host = hostOf(exchange);
            final String path = exchange.getRequestURI().getRawPath();
            log(exchange.getRequestMethod() + " " + host + exchange.getRequestURI());

            // When authorized returns false it has already sent the 401 answer, so the route
            // writes nothing more.
            if (APP_BACKEND.equals(host) && path.equals("/outofband/upload_file.php"))
            {
                if (authorized(exchange, "API_USER:API_PASSWORD")) upload(exchange);
            }
            else if (APP_BACKEND.equals(host) && path.startsWith("/outofband/upload/"))
            {
                // The remaining path is still percent-encoded; download decodes it before building
                // the file path.
                download(exchange, path.substring("/outofband/upload/".length()));
            }
            else if (APP_BACKEND.equals(host) && path.equals("/outofband/erase_file.php"))
            {
                if (authorized(exchange, "API_USER:API_PASSWORD")) erase(exchange);
            }
            else if (APP_BACKEND.equals(host) && path.equals("/db/lookup_users.php"))
            {
                if (authorized(exchange, "API_USER:LOOKUP_PASSWORD")) lookupUsers(exchange);
            }
            else if (APP_BACKEND.equals(host) && path.equals("/db/daily_notice.php"))
            {
                dailyNotice(exchange);
            }
            else if (BACKEND.equals(host) && path.equals("/sms/send_sms.php"))
            {
                if (authorized(exchange, "SMS_USER:SMS_PASSWORD")) sendSms(exchange);
            }
            else if (BACKEND.equals(host) && (path.equals("/push/push_subscribe.php") || path.equals("/push/push_unsubscribe.php")))
            {
                // Both paths share one handler, and the action word written to push.txt comes from
                // the path.
                if (authorized(exchange, "PUSH_USER:PUSH_PASSWORD")) push(exchange, path.contains("unsubscribe") ? "unsubscribe" : "subscribe");
            }
            else
            {
                answer(exchange, 404, "Not found");
            }
        }

        catch (Exception e)
        {
            // Any failure in a handler, such as a non-numeric multiplicator in upload, is logged
            // and answered with 500 and the exception message.
            log("Error: " + e);
            answer(exchange, 500, "ERROR " + e.getMessage());
        }

        finally
        {
            // Closing here ends the exchange on every route, including the 401, 404 and 500
            // answers.
            exchange.close();
        }
    }

    /**
     * Store the uploaded file under the name of the field filename, or as N copies
     * <base>-1.<ext> ... <base>-N.<ext> when the field multiplicator is N > 0
     */

    private void upload(HttpExchange exchange) throws IOException
    {
        final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        // For the header multipart/form-data; boundary="abc" the group is abc; quotes around the
        // value are optional.
        final Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!boundary.find())
        {
            answer(exchange, 400, "ERROR no multipart boundary");
            return;
        }

        final Map<String, byte[]> parts = parseMultipart(exchange.getRequestBody().readAllBytes(), boundary.group(1));
        final byte[] file = parts.get("uploaded_file");
        final String filename = parts.containsKey("filename") ? new String(parts.get("filename"), StandardCharsets.UTF_8).trim() : "";
        // An absent multiplicator counts as 0; a value of 0 or less stores a single file under the
        // plain name.
        final int multiplicator = parts.containsKey("multiplicator") ? Integer.parseInt(new String(parts.get("multiplicator"), StandardCharsets.UTF_8).trim()) : 0;

        // This failure is sent with status 200 and an ERROR body, as erase and lookupUsers do for
        // theirs; only a missing boundary gets 400.
        if ((file == null) || filename.isEmpty())
        {
            answer(exchange, 200, "ERROR missing filename or uploaded_file");
            return;
        }

        if (multiplicator > 0)
        {
            // The split uses the last dot: photo.jpg with multiplicator 3 becomes photo-1.jpg,
            // photo-2.jpg and photo-3.jpg, a.tar.gz becomes a.tar-1.gz, and README becomes
            // README-1.
            final int dot = filename.lastIndexOf('.');
            final String base = dot >= 0 ? filename.substring(0, dot) : filename;
            final String ext = dot >= 0 ? filename.substring(dot) : "";

            for (int i = 1; i <= multiplicator; i++)
            {
                // Files.write replaces a file of the same name, so a repeated upload overwrites
                // the earlier copies.
                Files.write(uploadPath(base + "-" + i + ext), file);
            }
        }
        else Files.write(uploadPath(filename), file);

        log("Stored " + filename + " (" + file.length + " bytes, multiplicator " + multiplicator + ")");
        answer(exchange, 200, "OK");
    }

    private void download(HttpExchange exchange, String name) throws IOException
    {
        // The name is decoded first, so an encoded slash such as %2F is turned into a separator
        // before uploadPath keeps only the last element.
        final Path file = uploadPath(URLDecoder.decode(name, StandardCharsets.UTF_8));

        if (Files.isRegularFile(file))
        {
            final byte[] data = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // HttpServer reads a length of 0 as a chunked body, so an empty file is announced with
            // -1, meaning no body at all.
            exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(data);
            }
        }
        else answer(exchange, 404, "Not found");
    }

    private void erase(HttpExchange exchange) throws IOException
    {
        // The filename comes from the query string, not from the request body.
        final String filename = parseQuery(exchange.getRequestURI().getRawQuery()).get("filename");

        if ((filename != null) && Files.deleteIfExists(uploadPath(filename))) answer(exchange, 200, "OK");
        else answer(exchange, 200, "ERROR file not found");
    }

    /**
     * Answer OK + tab + the tab-separated indices of the users user<i> that have an account
     * (index_jabber), or their vCard nicknames (name)
     */

    private void lookupUsers(HttpExchange exchange) throws IOException
    {
        // The body is read as an application/x-www-form-urlencoded form.
        final Map<String, String> form = parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        final String type = form.get("lookup_type");
        final List<String> values = new ArrayList<>();

        // Users are read from user0 upward and the loop stops at the first missing index, so with
        // user0 and user2 but no user1 only user0 is looked up.
        for (int i = 0; form.containsKey("user" + i); i++)
        {
            final String user = form.get("user" + i);

            if ("index_jabber".equals(type))
            {
                // Indices are reported only for users whose accounts/<escaped user>.dat file
                // exists: with user0=alice and user1=bob, where only bob has one, the answer is OK
                // followed by a tab and 1.
                if (!user.isEmpty() && Files.isRegularFile(m_prosodyHost.resolve("accounts").resolve(escape(user) + ".dat"))) values.add(String.valueOf(i));
            }
            else if ("name".equals(type))
            {
                // One value is added per user, empty ones included, so the nicknames keep the
                // positions of the request.
                values.add(user.isEmpty() ? "" : nickname(user));
            }
            else
            {
                // The type is checked inside the loop, so this ERROR is sent only when user0 is
                // present; with no users the answer is a bare OK.
                answer(exchange, 200, "ERROR unknown lookup_type");
                return;
            }
        }

        answer(exchange, 200, values.isEmpty() ? "OK" : "OK\t" + String.join("\t", values));
    }

    /**
     * The nickname of the user's vCard, which prosody's vcard_legacy keeps as a PEP vcard4 item
     * (item({ {name="nickname", {name="text", "<nickname>"}}, ... }) in a Lua file), or ""
     */

    private String nickname(String user)
    {
        try
        {
            // The PEP node urn:xmpp:vcard4 is escaped like any prosody name, the colons becoming
            // %3a, and each user has one .list file.
            final Path list = m_prosodyHost.resolve("pep_urn%3axmpp%3avcard4").resolve(escape(user) + ".list");
            // ISO-8859-1 maps every byte to one char, so readString can rebuild the original UTF-8
            // bytes of escaped and plain text alike.
            final LuaReader reader = new LuaReader(new String(Files.readAllBytes(list), StandardCharsets.ISO_8859_1));
            String nickname = "";

            // skipTo jumps straight to the brace after each item(, so the word item is never
            // parsed; the nickname is reset for every item, so the last item decides.
            while (reader.skipTo('{'))
            {
                final Map<Object, Object> item = reader.readTable();
                nickname = "";

                for (final Object child : item.values())
                {
                    // In {name="nickname", {name="text", "Ann"}} the child's key 1 holds the text
                    // table and that table's key 1 holds Ann; readTable stores positional keys as
                    // Integer, which get(1) matches by autoboxing.
                    final Map<?, ?> text = child instanceof Map && "nickname".equals(((Map<?, ?>) child).get("name")) ? (Map<?, ?>) ((Map<?, ?>) child).get(1) : null;
                    if ((text != null) && (text.get(1) instanceof String)) nickname = (String) text.get(1);
                }
            }

            return nickname;
        }

        catch (IOException | RuntimeException e)
        {
            return "";
        }
    }

    /**
     * Answer OK + space + the text of daily_notice_<language>.txt, or NONE when there is none
     */

    private void dailyNotice(HttpExchange exchange) throws IOException
    {
        final String language = parseQuery(exchange.getRequestURI().getRawQuery()).get("language");
        // Only 2 to 8 letters are accepted, so the language can hold no dot or separator: de gives
        // daily_notice_de.txt, and de-CH or a missing language gives NONE.
        final Path file = (language != null) && language.matches("[a-zA-Z]{2,8}") ? m_notices.resolve("daily_notice_" + language + ".txt") : null;

        if ((file != null) && Files.isRegularFile(file))
        {
            // strip drops the file's surrounding whitespace, such as its final newline.
            answer(exchange, 200, "OK " + Files.readString(file, StandardCharsets.UTF_8).strip());
        }
        else answer(exchange, 200, "NONE");
    }

    private void sendSms(HttpExchange exchange) throws IOException
    {
        final Map<String, String> form = parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // A missing to or msg field is written as the word null.
        record(m_smsFile, form.get("to") + "\t" + form.get("msg"));
        answer(exchange, 200, "OK");
    }

    private void push(HttpExchange exchange, String action) throws IOException
    {
        final Map<String, String> form = parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        record(m_pushFile, action + "\t" + form.get("servicetype") + "\t" + form.get("subscriber") + "\t" + form.get("identifier"));
        answer(exchange, 200, "OK");
    }

    /**
     * Helpers
     */

    private Path uploadPath(String name)
    {
        // Only the last path element, so that a name cannot leave the uploads folder
        return m_uploads.resolve(Path.of(name).getFileName().toString());
    }

    /**
     * Being static and synchronized, calls from all pool threads take turns, so two records never
     * mix within one line.
     */
    private static synchronized void record(Path file, String line) throws IOException
    {
        // Newlines are written as backslash-n, so each record stays on one line: a message of two
        // lines is stored as a\nb.
        Files.writeString(file, line.replace("\n", "\\n") + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        log("Recorded in " + file.getFileName() + ": " + line);
    }

    private static boolean authorized(HttpExchange exchange, String credentials) throws IOException
    {
        // The whole header must match exactly, so another scheme spelling, extra spaces or other
        // credentials are all refused.
        final String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));

        if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) return true;

        // The header is set before answer, because sendResponseHeaders sends the headers and later
        // changes are not sent.
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"backend\"");
        answer(exchange, 401, "Unauthorized");
        return false;
    }

    private static String hostOf(HttpExchange exchange)
    {
        final String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) return "";
        final int colon = host.indexOf(':');
        // Backend.example:443 gives backend.example, so the port and letter case do not affect
        // routing.
        return (colon >= 0 ? host.substring(0, colon) : host).toLowerCase();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException
    {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String query)
    {
        final Map<String, String> result = new HashMap<>();
        // getRawQuery gives null when the URI has no query, which yields an empty map.
        if (query == null) return result;

        for (final String pair : query.split("&"))
        {
            final int eq = pair.indexOf('=');
            // Pairs without = are dropped; for a repeated key the last value wins, and URLDecoder
            // turns + into a space.
            if (eq < 0) continue;
            result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }

        return result;
    }

    /**
     * The parts of a multipart/form-data body by field name
     */

    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary)
    {
        final Map<String, byte[]> parts = new HashMap<>();
        // ISO-8859-1 turns each char into exactly one byte, so the delimiter bytes match the body
        // byte for byte.
        final byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        final Pattern namePattern = Pattern.compile("(?i)content-disposition:[^\r\n]*[; ]name=\"([^\"]*)\"");
        int pos = indexOf(body, delimiter, 0);

        while (pos >= 0)
        {
            final int start = pos + delimiter.length;
            // The closing delimiter --boundary-- ends the parse.
            if ((start + 1 < body.length) && (body[start] == '-') && (body[start + 1] == '-')) break;

            // Part headers end at the first blank line, and the content starts four bytes later.
            final int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) break;
            // The CRLF before the next delimiter belongs to that delimiter, so content ends just
            // before it; a body without a further delimiter stops the parse.
            final int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
            if (next < 0) break;

            final Matcher name = namePattern.matcher(new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1));
            // A part without a name is skipped, and a repeated name keeps the last part's content.
            if (name.find())
            {
                final ByteArrayOutputStream content = new ByteArrayOutputStream();
                content.write(body, headersEnd + 4, next - headersEnd - 4);
                parts.put(name.group(1), content.toByteArray());
            }

            // Skipping the CRLF leaves pos on the next --boundary, so the loop sees the same
            // layout as for the first part.
            pos = next + 2;
        }

        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from)
    {
        // A plain search by position; it gives -1 when the pattern is longer than what remains
        // after from.
        outer:
        for (int i = from; i <= data.length - pattern.length; i++)
        {
            for (int j = 0; j < pattern.length; j++)
            {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /**
     * Prosody's file names: every character that is not a letter or digit as %xx
     */

    private static String escape(String name)
    {
        final StringBuilder sb = new StringBuilder();

        for (final byte b : name.getBytes(StandardCharsets.UTF_8))
        {
            // Bytes are tested, not chars: chat-service gives chat%2dservice, and é, whose UTF-8
            // bytes are negative as Java bytes, fails every range and becomes %c3%a9 through b &
            // 0xff.
            if (((b >= 'a') && (b <= 'z')) || ((b >= 'A') && (b <= 'Z')) || ((b >= '0') && (b <= '9'))) sb.append((char) b);
            else sb.append(String.format("%%%02x", b & 0xff));
        }

        return sb.toString();
    }

    private static void log(String message)
    {
        System.out.println(java.time.LocalDateTime.now() + " " + LOG_TAG + ": " + message);
    }

    /**
     * Reads the table constructors of prosody's internal storage files: array values get the keys
     * 1, 2, ..., ["key"] = value pairs their key; strings are decoded from Lua escapes as UTF-8
     */

    private static class LuaReader
    {
        private final String m_text;
        /**
         * Starts at 0; the reader methods share this cursor and each leaves it just past what it
         * read.
         */
        private int m_pos;

        LuaReader(String text)
        {
            m_text = text;
        }

        /**
         * Quoted strings are read past as a whole, so a brace inside a string is not taken as the
         * start of a table; false means the end of the text was reached.
         */
        boolean skipTo(char c)
        {
            while ((m_pos < m_text.length()) && (m_text.charAt(m_pos) != c))
            {
                if (m_text.charAt(m_pos) == '"') readString();
                else m_pos++;
            }
            return m_pos < m_text.length();
        }

        /**
         * Expects the cursor on {, which it steps over first; positional values count on their
         * own, so {a, ["k"]=b, c} gives 1=a, "k"=b and 2=c.
         */
        Map<Object, Object> readTable()
        {
            final Map<Object, Object> table = new HashMap<>();
            int index = 1;
            m_pos++;

            while (true)
            {
                final char c = next();

                if (c == '}')
                {
                    m_pos++;
                    return table;
                }
                else if ((c == ';') || (c == ','))
                {
                    m_pos++;
                }
                else if (c == '[')
                {
                    // The key is read, then next moves to ] and the cursor steps past it, then to
                    // = and past that.
                    m_pos++;
                    final Object key = readValue();
                    next();
                    m_pos++;
                    next();
                    m_pos++;
                    table.put(key, readValue());
                }
                else table.put(index++, readValue());
            }
        }

        private Object readValue()
        {
            final char c = next();
            if (c == '{') return readTable();
            if (c == '"') return readString();

            // A bare token such as a number or true stays a String, so the key of [1]=x is "1" and
            // differs from the Integer positional key 1.
            final int start = m_pos;
            while ((m_pos < m_text.length()) && "{}[];,=".indexOf(m_text.charAt(m_pos)) < 0 && !Character.isWhitespace(m_text.charAt(m_pos))) m_pos++;
            // An empty token means an unexpected character such as = or ]; the exception ends the
            // parse and nickname returns "".
            if (start == m_pos) throw new IllegalStateException("Unexpected " + c);
            return m_text.substring(start, m_pos);
        }

        private String readString()
        {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            m_pos++;

            while (m_text.charAt(m_pos) != '"')
            {
                char c = m_text.charAt(m_pos++);

                if (c == '\\')
                {
                    c = m_text.charAt(m_pos++);

                    // Lua's decimal escapes take one to three digits and stand for one byte:
                    // \195\169 writes C3 A9, which the final UTF-8 decoding turns into é.
                    if (Character.isDigit(c))
                    {
                        int value = c - '0';
                        for (int i = 0; (i < 2) && Character.isDigit(m_text.charAt(m_pos)); i++) value = value * 10 + m_text.charAt(m_pos++) - '0';
                        out.write(value);
                    }
                    else if (c == 'n') out.write('\n');
                    else if (c == 'r') out.write('\r');
                    else if (c == 't') out.write('\t');
                    else out.write(c);
                }
                else out.write(c);
            }

            m_pos++;
            // Every char came from ISO-8859-1 text and so lies below 256, so each write above adds
            // exactly the original byte.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }

        /**
         * Skips whitespace and returns the next char without consuming it; past the end charAt
         * throws, which nickname catches.
         */
        private char next()
        {
            while (Character.isWhitespace(m_text.charAt(m_pos))) m_pos++;
            return m_text.charAt(m_pos);
        }
    }
}
