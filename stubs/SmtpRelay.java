// Stand-in for the outgoing SMTP server (dixiemail.outgoing) that a real installation relays to.
// It takes mail on a port of this machine and writes each message it receives, envelope and data,
// to its output; it delivers nothing further. Start: java stubs/SmtpRelay.java [port] (default 2525).
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class SmtpRelay {
  public static void main(String[] args) throws Exception {
    ServerSocket server=new ServerSocket(args.length>0 ? Integer.parseInt(args[0]) : 2525);
    System.out.println("SmtpRelay listening on "+server.getLocalPort());
    while (true) {
      try (Socket s=server.accept()) {
        BufferedReader in=new BufferedReader(new InputStreamReader(s.getInputStream()));
        PrintWriter out=new PrintWriter(s.getOutputStream(), true);
        out.print("220 SmtpRelay ready\r\n"); out.flush();
        for (String line=in.readLine(); line!=null; line=in.readLine()) {
          String command=line.toUpperCase();
          if (command.startsWith("QUIT")) { out.print("221 bye\r\n"); out.flush(); break; }
          if (command.startsWith("DATA")) {
            out.print("354 end with .\r\n"); out.flush();
            System.out.println("DATA");
            for (line=in.readLine(); line!=null && !line.equals("."); line=in.readLine())
              System.out.println(line.startsWith(".") ? line.substring(1) : line);
            System.out.println(".");
          } else System.out.println(line);
          out.print("250 ok\r\n"); out.flush();
        }
      } catch (Exception e) { System.out.println("connection failed: "+e); }
    }
  }
}
