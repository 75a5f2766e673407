package unnamed;

public class HtmlUtils {

    /**
     * Puts an ad's markup fragment into a full page; markup that already is a page is kept as is.
     */
    public static String wrap(String html) {
        if (html == null || html.contains("<html")) {
            return html;
        }
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body{margin:0;padding:0}</style></head><body>" + html + "</body></html>";
    }
}
