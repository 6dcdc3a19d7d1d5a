/**
 * Percent-escapes a string one character at a time: each character listed in escapeChars becomes
 * '%' plus its lowercase hex code from Integer.toHexString, and all others are copied unchanged.
 * For example "a b" becomes "a%20b", "=" becomes "%3d", and '%' itself becomes "%25".
 */
public final class UrlEscaper
{
    private static String[] reservedStrings = new String[]{"message", "asset", "auth", "leaderboard", "social", "storage", "lobby", "matchmaker", "gllive", "bridge", "config", "chat", ""};
    
    private static char[] escapeChars = new char[]{' ', '{', '}', ':', '*', ',', '|', '"', '+', '-', '/', '$', '=', '%'};

    private static String escapeChar(final char c)
    {
        for (int i = 0; i < escapeChars.length; i++)
        {
            if (escapeChars[i] == c)
            {
                final StringBuffer sb = new StringBuffer();
                sb.append("%").append(Integer.toHexString(c));
                return sb.toString();
            }
        }
        return String.valueOf(c);
    }
    
    public static String escape(final String s)
    {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            sb.append(escapeChar(s.charAt(i)));
        }
        return sb.toString();
    }
}
