// Substituto (stand-in) do site WordPress do SigaVan, só para rodar o app nesta máquina.
// Serve apenas o que o app chama em /sigavan/wordpress/: msg/ (salvar, buscarnovo), follow/ (buscar),
// minha-conta/ (login de teste: sempre não assinante) e propaganda. Dados em memória.
// Uso: java stubs/Servidor.java PORTA stubs/seguidores.txt   (seguidores: uma linha "van;uid;nome")

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Servidor {

    static final List<String[]> mensagens = new ArrayList<>(); // id, msg, van, resp, data
    static List<String> seguidores;

    public static void main(String[] args) throws IOException {
        seguidores = Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8);
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        servidor.createContext("/sigavan/wordpress/", Servidor::atender);
        servidor.start();
        System.out.println("Servidor substituto do SigaVan em http://127.0.0.1:" + args[0]);
    }

    static void atender(HttpExchange troca) throws IOException {
        String caminho = troca.getRequestURI().getPath().substring("/sigavan/wordpress/".length());
        Map<String, String> p = parametros(troca.getRequestURI().getRawQuery());
        String modo = p.getOrDefault("modo", "");
        String corpo = "";
        String tipo = "text/plain; charset=utf-8";
        int codigo = 200;
        if (caminho.equals("msg/") && modo.equals("salvar")) {
            String data = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            mensagens.add(new String[]{String.valueOf(mensagens.size() + 1), p.get("msg"), p.get("van"), p.get("resp"), data});
        } else if (caminho.equals("msg/") && modo.equals("buscarnovo")) {
            List<String> novas = new ArrayList<>();
            int lastid = Integer.parseInt(p.getOrDefault("lastid", "0"));
            for (String[] m : mensagens) {
                if (m[2].equals(p.get("van")) && m[3].equals(p.get("resp")) && Integer.parseInt(m[0]) > lastid) {
                    novas.add(m[0] + "%" + m[1] + "%" + m[4]);
                }
            }
            corpo = String.join(";", novas);
        } else if (caminho.equals("follow/") && modo.equals("buscar")) {
            List<String> responsaveis = new ArrayList<>();
            for (String linha : seguidores) {
                String[] dados = linha.split(";");
                if (dados.length == 3 && dados[0].equals(p.get("van"))) {
                    responsaveis.add(dados[1] + "~" + dados[2]);
                }
            }
            corpo = String.join(";", responsaveis);
        } else if (caminho.equals("minha-conta/")) {
            String motorista = "1".equals(p.get("tipouser")) ? "1" : "0";
            tipo = "text/html; charset=utf-8";
            corpo = "<html><body><h3>Login de teste do SigaVan (substituto)</h3>"
                    + "uid <input id='uid'><br>van <input id='van'><br>"
                    + "<button onclick=\"Android.showToast(uid.value+'%'+van.value+'%0%" + motorista + "')\">Entrar</button>"
                    + "</body></html>";
        } else if (caminho.equals("propaganda")) {
            tipo = "text/html; charset=utf-8";
            corpo = "<html><body><h3>Propaganda (substituto)</h3>Assine o SigaVan para receber mensagens.</body></html>";
        } else {
            codigo = 404;
        }
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", tipo);
        troca.sendResponseHeaders(codigo, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(bytes);
        }
    }

    static Map<String, String> parametros(String consulta) {
        Map<String, String> p = new HashMap<>();
        if (consulta != null) {
            for (String par : consulta.split("&")) {
                String[] kv = par.split("=", 2);
                p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return p;
    }
}
