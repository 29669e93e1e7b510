import java.net.Socket;

/**
 *Stops a server: wakes its waiting accept, closes its socket and marks it stopped
 */
public class ServerKiller implements Runnable {
  Server server;
  String name, host;
  int port;

  public void run() {
    try { new Socket(host, port).close(); } catch (Exception e) { }
    try { server.server.close(); } catch (Exception e) { }
    server.stopped=true;
    server.log.write(name+": Stopped");
  }

  public ServerKiller(Server server, String name, String host, int port) {
    this.server=server;
    this.name=name;
    this.host=host;
    this.port=port;
    new Thread(this).start();
  }
}
