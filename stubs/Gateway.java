/*******************************************************************************
 * Stand-in for the online BASIC gateway that NetworkTask talks to. It is not
 * the real service: a plain Java SE server that keeps uploaded programs in
 * memory while it runs and answers the gateway protocol that NetworkTask.run
 * reads. It stands for the licence server too, and always refuses to
 * register: it never sends a serial number.
 *
 * Start: java stubs/Gateway.java 8080
 * The MIDlet reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080.
 *
 * Every reply is UTF-8 text lines: "Mobile BASIC Gateway", the opcode, the
 * back label and URL, the OK label and URL (empty: back to the first
 * request), then the opcode's own lines.
 ******************************************************************************/
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Gateway
  {
  // Uploaded programs by name, in the order they came
  private static final Map<String, String> programs = new LinkedHashMap<>();

  public static void main(String[] args) throws IOException
    {
    int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/servlet/Gateway", Gateway::handle);
    server.start();
    System.out.println("Gateway stand-in on 127.0.0.1:" + port);
    }

  /***************************************************************************
   * Answer one request: the op parameter says which step this is
   ***************************************************************************/
  private static void handle(HttpExchange exchange) throws IOException
    {
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/servlet/Gateway?op=";
    String op = query.getOrDefault("op", "");
    String reply;

    switch(op)
      {
      case "exit":
        reply = header("EXIT", "", "", "", "");
        break;
      case "upload":
        reply = header("EDIT", "Back", "", "Next", base + "uploadname") + "Program name\n\n32\n";
        break;
      case "uploadname":
        reply = header("UPLOAD", "Back", "", "Upload", base + "store&name=" + encode(body.trim()))
                + "Send the program as " + body.trim() + "?\n";
        break;
      case "store":
        {
        String name = query.getOrDefault("name", "");
        int lines = 0;
        for(String line : body.split("\n"))
          if(!line.trim().isEmpty())
            lines++;
        synchronized(programs)
          {
          programs.put(name, body);
          }
        reply = header("VIEW", "Back", "", "OK", "") + "Uploaded\n" + lines + " lines stored as " + name + "\n";
        break;
        }
      case "download":
        synchronized(programs)
          {
          if(programs.isEmpty())
            reply = header("VIEW", "Back", "", "OK", "") + "Download\nThere are no programs\n";
          else
            {
            StringBuilder items = new StringBuilder();
            for(String name : programs.keySet())
              items.append(name).append('\n').append("get&name=").append(encode(name)).append('\n');
            reply = header("LIST", "Back", "", "Download", base) + "Programs\n" + items + "\n";
            }
          }
        break;
      case "get":
        synchronized(programs)
          {
          reply = header("DOWNLOAD", "", "", "", "") + programs.getOrDefault(query.get("name"), "");
          }
        break;
      case "register":
        reply = header("EDIT", "Back", "", "Next", base + "user") + "User name\n\n32\n";
        break;
      case "user":
        reply = header("PASSWORD", "Back", "", "Register", base + "password&user=" + encode(body.trim()))
                + "Password\n\n32\n";
        break;
      case "password":
        reply = header("VIEW", "Back", "", "OK", "") + "Register\nRegistration refused: "
                + "this gateway issues no serial numbers\n";
        break;
      default:
        reply = header("LIST", "Exit", base + "exit", "Select", base) + "Gateway\n"
                + "Upload program\nupload\nDownload program\ndownload\nRegister\nregister\n\n";
      }

    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    exchange.sendResponseHeaders(200, bytes.length);
    try(OutputStream out = exchange.getResponseBody())
      {
      out.write(bytes);
      }
    }

  private static String header(String opcode, String backLabel, String backUrl,
                               String okLabel, String okUrl)
    {
    return "Mobile BASIC Gateway\n" + opcode + "\n" + backLabel + "\n" + backUrl + "\n"
           + okLabel + "\n" + okUrl + "\n";
    }

  private static Map<String, String> query(String raw)
    {
    Map<String, String> query = new LinkedHashMap<>();
    if(raw != null)
      for(String pair : raw.split("&"))
        {
        int equals = pair.indexOf('=');
        if(equals > 0)
          query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
    return query;
    }

  private static String encode(String text)
    {
    return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
  }
