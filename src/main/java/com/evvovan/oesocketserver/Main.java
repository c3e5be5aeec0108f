package com.evvovan.oesocketserver;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Properties;

public class Main  {
	static int debugLevel = 0;
	
	static ArrayList connections = null;
	static ArrayList phantoms = null;

	static ConnectionThread currentConnection;
	static g currentPhantom;
	
	static OEngine engine = null;
	static e engineCache = null;
	static ServerSocketChannel listener = null;
	
 	// Create a handler so that we can ensure that, if we are interrupted, the underlying
 	// OEngine objects are appropriately shutdown
 	public Main() {
 		// Just before we terminate, try and shutdown our OEngine objects
 		Runtime.getRuntime().addShutdownHook(new Thread() {

 			@Override
 	 		public final void run() {
 	 			// Shut down all connections, phantoms and engines
 	 			shutdown();
 	 		}

 		});
 	}
	
	static c license = null;
	
	public static void main(String[] args) throws FileNotFoundException {
		boolean running = true;
		new Main();

		String configFile = null; // The configuration file
		Properties serverProps = null; // default property values
		license = new c(); // start our license checker
		
		for (int x=0; x<args.length; x++) {
			if (args[x].compareToIgnoreCase("-l") == 0) {
				if (x + 1 < args.length) {
					configFile = args[++x];
				}
			}
			else if (args[x].compareToIgnoreCase("-d") == 0) {
				if (x + 1 < args.length) {
					try {
						debugLevel = Integer.valueOf(args[++x]);
					}
					catch (Exception e) {
						debugLevel = 1;
						--x;
					}
				}
				else {
					debugLevel = 1;
				}
			}
			else if (args[x].compareToIgnoreCase("-i") == 0) {
				if (!license.a()) {
					System.out.println("Failed to load license");
					System.exit(1);
				}
			}
		}
		if (configFile == null) configFile = "eserver.cfg";
		license.start();

		// Make sure that we have a valid license
		String validated = null;
		if ((validated = license.b()) != null) {
			System.out.println("Version: 1.0.0c - " + validated);
		}
		else {
			System.out.println("Error loading valid license.\n");
			System.exit(1);
		}
		// Open the configuration file and attempt to load its values
		try {
			FileInputStream propBuffer = new FileInputStream(configFile);
			serverProps = new Properties();
			serverProps.load(propBuffer);
			propBuffer.close();
		}
		catch (Exception e) {
			System.err.println("Failure loading configuration information - " + e.getMessage());
			System.exit(-1);
		}

		int portNumber = Integer.valueOf(serverProps.getProperty("PortNumber", "8088"));
		int maxConnections = Integer.valueOf(serverProps.getProperty("MaxConnections", "0"));

		
		// Bind to the specified port - we can set the maximum allowed backlog
		try {
			listener = ServerSocketChannel.open();
			InetSocketAddress addr = new InetSocketAddress("127.0.0.1", portNumber);
			if (maxConnections > 0) {
				listener.socket().bind(addr,maxConnections);
			}
			else {
				listener.socket().bind(addr);
			}
		} 
		catch (IOException e) {
			System.err.println("Could not listen on port: " + portNumber);
			System.exit(-1);
		}
		
		// Initialize the API - well, have one object do it then can keep accessing it thereafter
		engine = new OEngine();
		engine.initApi();
		
		int maxEngines = Integer.valueOf(serverProps.getProperty("MaxEngines", "10"));
		int idleTimeout = Integer.valueOf(serverProps.getProperty("IdleTimeout", "15"));
		engineCache = new e(maxEngines, idleTimeout, debugLevel, serverProps);
		connections = new ArrayList();
		phantoms = new ArrayList();
		while (running) {
			try {
				SocketChannel clientSocket = listener.accept();
				// Just now accepted a connection so spawn off a thread to handle this listener
				if (license.b() == null) {
					// Invalid or overdue license
					running = false;
					System.out.println("Error: License has expired");
				}
				else {
					currentConnection = new ConnectionThread(clientSocket, engineCache, serverProps, debugLevel, license.c());
					currentConnection.start();
					// Drop the connections that have finished
					connections.removeIf(connection -> !((ConnectionThread)connection).isAlive());
					connections.add(currentConnection);
				}
			}
			catch (InterruptedIOException ioe) {
			}
			catch (Exception e) {
				System.err.println("Error: Could not accept connection");
				running = false;
			}
		}
		System.exit(0);
	}

	// Ensure that we are shut down properly
	public static void shutdown() {
		if (license != null) license.interrupt();
		if (debugLevel > 0) System.out.println("About to kill any existing connections");
		if (connections != null) {
	    	for (int x=0;x<connections.size();x++) {
		    	currentConnection = (ConnectionThread)connections.get(x);
		    	if (currentConnection.isAlive()) {
		    		try {
		    			currentConnection.socket.close();	// This will cause the connection to abort
		    			currentConnection.interrupt();
		    		}
		    		catch (Exception e) {
		    		}
		    	}
			}
		}
		if (debugLevel > 0) System.out.println("About to kill any phantom connections");
		if (phantoms != null) {
	    	for (int x=0;x<phantoms.size();x++) {
	    		currentPhantom = (g)phantoms.get(x);
		    	if (currentPhantom.isAlive()) {
		    		try {
		    			currentPhantom.interrupt();
		    		}
		    		catch (Exception e) {
		    		}
		    	}
			}
		}
		if (debugLevel > 0) System.out.println("about to stop any cached engines");
		if (engineCache != null) engineCache.a();
		if (debugLevel > 0) System.out.println("about to stop our main OEngine");
		if (engine != null) engine.terminateApi();
		if (debugLevel > 0) System.out.println("About to close our listener socket");
		if (listener != null) {
			try {
				listener.close();
			}
			catch (IOException e) {
			}
		}
		if (debugLevel > 0) System.out.println("All shut down - terminating");
	}
}
