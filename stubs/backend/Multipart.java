// Stand-in for the Govern app's REST server, used here because the real one can't be had: a small
// multipart/form-data reader for the bodies NovoPostActivity builds (POST post/ and denuncia/).
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    static final class Part {
        final String name, filename;
        final byte[] bytes;

        Part(String name, String filename, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.bytes = bytes;
        }

        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** The parts by name, in body order; 400 when the body is not multipart/form-data. */
    static Map<String, List<Part>> parse(String contentType, byte[] body) {
        Matcher m = contentType == null ? null : BOUNDARY.matcher(contentType);
        if (m == null || !contentType.toLowerCase().startsWith("multipart/") || !m.find()) {
            throw new Store.HttpError(400, "Esperado um corpo multipart/form-data.");
        }
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] fimCabecalho = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, List<Part>> parts = new LinkedHashMap<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int inicio = pos + delim.length;
            if (inicio + 1 < body.length && body[inicio] == '-' && body[inicio + 1] == '-') break; // closing delimiter
            inicio += 2; // CRLF after the delimiter
            int proximo = indexOf(body, delim, inicio);
            int cabecalho = indexOf(body, fimCabecalho, inicio);
            if (proximo < 0 || cabecalho < 0 || cabecalho > proximo) break;
            String headers = new String(body, inicio, cabecalho - inicio, StandardCharsets.UTF_8);
            Matcher nome = NAME.matcher(headers), arquivo = FILENAME.matcher(headers);
            if (nome.find()) {
                byte[] conteudo = Arrays.copyOfRange(body, cabecalho + 4, Math.max(cabecalho + 4, proximo - 2));
                parts.computeIfAbsent(nome.group(1), k -> new ArrayList<>())
                        .add(new Part(nome.group(1), arquivo.find() ? arquivo.group(1) : null, conteudo));
            }
            pos = proximo;
        }
        return parts;
    }

    /** The text of the first part with this name, or null. */
    static String text(Map<String, List<Part>> parts, String name) {
        List<Part> l = parts.get(name);
        return l == null || l.isEmpty() ? null : l.get(0).text();
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
}
