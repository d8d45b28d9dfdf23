// Stand-in for the game's ranking server, on 127.0.0.1 and the port given first on the command line.
// GET /wap/ranking/brainstorm/getid.jsp hands out a new id on each request; any other name under that
// path is a file of the data folder given second (default stubs/ranking); a missing file answers 404.
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class RankingServer
{
	public static int lastId;

	public static void main(String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/ranking"));
	}

	public static HttpServer start(int port, final File folder) throws IOException
	{
		final String path = "/wap/ranking/brainstorm/";
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(path, new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				String name = exchange.getRequestURI().getPath().substring(path.length());
				File file = new File(folder, name);
				byte[] body = "not found".getBytes();
				int status = 404;
				if (name.equals("getid.jsp"))
				{
					body = String.valueOf(++lastId).getBytes();
					status = 200;
				}
				else if (file.isFile())
				{
					body = Files.readAllBytes(file.toPath());
					status = 200;
				}
				System.out.println("ranking server: " + name + " -> " + status);
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}
}
