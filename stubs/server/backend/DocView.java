// Backend stand-in: the online document viewer (IDOC_VIEW_URL). It answers a page that shows the
// file named by its url parameter: images inline, anything else embedded with a link to it.
package backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class DocView {

    static void register(BackendServer server) {
        server.route("/idocv/view", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String url = URLDecoder.decode(query.replaceAll(".*(^|&)url=([^&]*).*", "$2"), "UTF-8").replace("\"", "%22");
            String name = url.substring(url.lastIndexOf('/') + 1);
            String body = url.matches("(?i).*\\.(png|jpe?g|gif|bmp)$")
                    ? "<img style=\"max-width:100%\" src=\"" + url + "\">"
                    : "<embed style=\"width:100%;height:90vh\" src=\"" + url + "\"><p><a href=\"" + url + "\">" + name + "</a></p>";
            BackendServer.reply(exchange, 200, "text/html; charset=utf-8",
                    ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body>" + body + "</body></html>")
                            .getBytes(StandardCharsets.UTF_8));
        });
    }
}
