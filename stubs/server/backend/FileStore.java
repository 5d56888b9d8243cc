// Backend stand-in: the file service (upload, download).
package backend;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The file service under /dms: uploads (multipart field "file") are kept in memory and served back
 * at their fileUrl, which is relative to /dms.
 */
public class FileStore {

    private static final Map<String, Stored> files = new ConcurrentHashMap<>();

    private static class Stored {
        final String name;
        final byte[] bytes;

        Stored(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }

    static void register(BackendServer server) {
        server.route("/dms/file/uploadFile", FileStore::upload);
        server.route("/dms/file/download/", FileStore::download);
    }

    /** Keeps the file and returns its fileUrl (relative to /dms). */
    public static String put(String id, String name, byte[] bytes) throws Exception {
        files.put(id, new Stored(name, bytes));
        return "/file/download/" + id + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
    }

    private static void upload(HttpExchange exchange) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps each byte to one char, so the parts' bytes survive the split.
        String body = new String(BackendServer.readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        String fileName = null;
        byte[] bytes = null;
        String bizKey = null;
        for (String part : body.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = new String(part.substring(0, headerEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String data = part.substring(headerEnd + 4, part.length() - 2);
            String name = attribute(headers, "name");
            if ("file".equals(name)) {
                fileName = attribute(headers, "filename");
                bytes = data.getBytes(StandardCharsets.ISO_8859_1);
            } else if ("bizKey".equals(name)) {
                bizKey = new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
        }
        if (bytes == null) {
            BackendServer.json(exchange, 400, JSONObject.parseObject("{\"code\":1,\"message\":\"缺少文件\"}"));
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        String extension = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        String mime = URLConnection.guessContentTypeFromName(fileName);
        JSONObject meta = new JSONObject();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image != null) {
            meta.put("width", image.getWidth());
            meta.put("height", image.getHeight());
        }
        JSONObject entity = new JSONObject();
        entity.put("fileSize", bytes.length);
        entity.put("fileExtension", extension);
        entity.put("fileSizeFormat", sizeFormat(bytes.length));
        entity.put("fileMetaMap", meta);
        JSONObject upload = new JSONObject();
        upload.put("id", id);
        upload.put("bizKey", bizKey != null ? bizKey : UUID.randomUUID().toString().replace("-", ""));
        upload.put("fileUrl", put(id, fileName, bytes));
        upload.put("fileName", fileName);
        upload.put("fileType", mime != null ? mime : "application/octet-stream");
        upload.put("fileEntity", entity);
        JSONObject reply = new JSONObject();
        reply.put("fileUpload", upload);
        BackendServer.json(exchange, 200, reply);
    }

    private static void download(HttpExchange exchange) throws Exception {
        String rest = exchange.getRequestURI().getPath().substring("/dms/file/download/".length());
        Stored stored = files.get(rest.split("/")[0]);
        if (stored == null) {
            BackendServer.reply(exchange, 404, "text/plain; charset=utf-8", "文件不存在".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String mime = URLConnection.guessContentTypeFromName(stored.name);
        BackendServer.reply(exchange, 200, mime != null ? mime : "application/octet-stream", stored.bytes);
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("\\b" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static String sizeFormat(long size) {
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.2fKB", size / 1024.0);
        }
        return String.format(Locale.ROOT, "%.2fMB", size / 1024.0 / 1024.0);
    }
}
