/*
 * Writes the one JSON object the app sends: a money-in notice with its package, title, body and
 * post time. Strings are escaped as JSON requires; other characters, Vietnamese letters among
 * them, are kept as they are, since the Outbox writes UTF-8.
 */
package vn.pelreria.bank;

/** Tạo JSON cho thông báo gửi về hesu, không thư viện ngoài. */
final class Json {

    private Json() {
    }

    static String notice(String pkg, String title, String body, long postTime) {
        return "{\"pkg\":" + str(pkg) + ",\"title\":" + str(title) + ",\"body\":" + str(body)
                + ",\"postTime\":" + postTime + "}";
    }

    private static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }
}
