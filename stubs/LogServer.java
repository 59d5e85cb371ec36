/*
 * Stand-in for the station's event log server, which can't be had here: it accepts the app's
 * POSTs to logEventsUrl and prints each body it receives.
 * Start it with: java stubs/LogServer.java [port]   (8001, the packed manifest's, by default)
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LogServer
{
	public static void main(String[] args) throws Exception
	{
		int port=args.length>0 ? Integer.parseInt(args[0]) : 8001;
		HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",port),0);
		server.createContext("/",exchange -> {
			String body=new String(exchange.getRequestBody().readAllBytes(),StandardCharsets.UTF_8);
			System.out.println(exchange.getRequestMethod()+" "+exchange.getRequestURI()+"\n"+body);
			exchange.sendResponseHeaders(200,-1);
			exchange.close();
		});
		server.start();
		System.out.println("LogServer listening on http://127.0.0.1:"+port+"/");
	}
}
