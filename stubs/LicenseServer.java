// A stand-in for the licensing server, which can't be had here: it refuses every key,
// answering each connection's line "REFUSED".
// Start it with: java stubs/LicenseServer.java [port]  (port 8089 by default, on localhost)
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class LicenseServer {
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		while (true) {
			Socket client = listener.accept();
			try {
				new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
				client.getOutputStream().write("REFUSED\n".getBytes("UTF-8"));
			}
			catch (IOException e) {
			}
			client.close();
		}
	}
}
