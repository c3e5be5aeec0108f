package com.evvovan.oesocketserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Properties;

public final class ConnectionThread extends Thread {
	  SocketChannel socket = null;
	  
	  private Properties properties = null;
	  private int debugLevel = 0;
	  
	  private e engineCache;
	  
	  private volatile boolean running = true;
	  
	  private String licenseKey = null;


	  public ConnectionThread(SocketChannel socket, e cache, 
			  Properties properties, int debugLevel,
			  String licenseKey) {
	    super("OEEngineServerThread");
	    this.socket = socket;
	    this.properties = properties;
	    this.debugLevel = debugLevel;
	    this.engineCache = cache;
	    this.licenseKey = licenseKey;
	  }
	  

	  // Accept input, check it out, and send some appropriate text back
	  // based on the queries supplied
	  // We are trying to read a packet from the other machine
	  // Once read, we want to create a response and send the response back
	  // to the same place we got the packet from
	  @Override
	  public final void run() {
		  	
		    Charset inputCharset;
		    Charset outputCharset;

		    String charset = properties.getProperty("Encoding", "8859_1");
		    inputCharset = outputCharset = Charset.forName(charset);		    
		    CharsetEncoder encoder = outputCharset.newEncoder();
		    CharsetDecoder decoder = inputCharset.newDecoder();

	    	j packetHandler = new j(this.engineCache, this.debugLevel, this.properties,
	    			this.licenseKey);	    	
		    try {
			  	// Loop indefinitely while waiting for a packet
			    // to hit and then respond
			    String responseData;
			    String[] args;
			    // Assume that we will disconnect at the end of this loop
			    while ((args = readRequest(decoder)) != null) {
			    	if ((responseData = packetHandler.a(args)) != null) {
					    writeResponse(encoder, responseData);
			    	}
			    	yield();
			    }
		    } 
		    catch (Exception re) {
		    	System.err.println("Error handling request: " + re.getMessage());
		    }
		    try {
		    	// Close the client socket
		    	socket.close();
		    }
		    catch (Exception e) {
		    }

		    
			    boolean shutdown = properties.getProperty("KeepAlive", "0").equals("1") ? false : true;
			    if (!packetHandler.b() && !shutdown) {
			    	// Consequently we need to sit alive and wait for them to
			        // die or something else to interrupt us
			    	packetHandler.a();
                    while (this.running) {
                           try {
                        	   // Wait for 1s before checking to see if we are to remain running
                        	   synchronized (this) {
                        		   this.wait(1000);
                        	   }
                           }
                           catch (Exception e) {
                        	   this.running = false;
                           }
                    }
			    }
			    else {
			    	packetHandler.a(true);
			    }

	  }
	  
	  // Try and read a request from the other machine
	  private String[] readRequest(CharsetDecoder decoder) throws IOException {
		    String fromClient = null;
		    ByteBuffer packetLength = ByteBuffer.allocate(8);
		    CharBuffer cbuf;
		    ByteBuffer dataPacket;
		    int bytesRead;
		    int totalBytesRead = 0;
		    try {
		    	while (true) {
		    		if ((bytesRead = socket.read(packetLength)) == -1) return null;
		    		totalBytesRead += bytesRead;
		    		if (totalBytesRead >= 8) break;		    		
		    	}
		    }
		    catch (Exception e) {
		    	System.err.println("Error waiting for response: " + e.getMessage());
		    	return null;
		    }
	        if (bytesRead == -1) return null; // Connection aborted			    
		    packetLength.flip();
		    cbuf = decoder.decode(packetLength);
		    int packetSize = Integer.parseInt(cbuf.toString());
		    // Start with a modest buffer and grow it as the packet data actually arrives
		    dataPacket = ByteBuffer.allocate(packetSize < 8192 ? packetSize : 8192);
		    totalBytesRead = 0;
		    try {
		    	while (true) {
		    		if (!dataPacket.hasRemaining() && dataPacket.capacity() < packetSize) {
		    			dataPacket = enlarge(dataPacket, packetSize);
		    		}
		    		if ((bytesRead = socket.read(dataPacket)) == -1) return null;
		    		totalBytesRead += bytesRead;
		    		if (totalBytesRead >= packetSize) break;		    		
		    	}
		    }
		    catch (Exception e) {
		    	System.err.println("Error waiting for rest of packet: " + e.getMessage());
		    	return null;
		    }

		    dataPacket.flip();
	        cbuf = null;
		    try {
			    cbuf = decoder.decode(dataPacket);
		    }
		    catch (Exception e) {
		    	cbuf = CharBuffer.wrap("");
		    }
		    fromClient = cbuf.toString(); // Decode buffer and parse packet 
		    
		    if (debugLevel >= 2) System.out.println("Originally received request: *" + fromClient + "*");
		    
		    return fromClient.split(String.valueOf((char)1));			    
	  }
  
	  // Double the capacity of the buffer (up to the given size), keeping what has been read so far
	  private static ByteBuffer enlarge(ByteBuffer buffer, int size) {
		    ByteBuffer larger = ByteBuffer.allocate((int)Math.min(size, (long)buffer.capacity() * 2));
		    buffer.flip();
		    larger.put(buffer);
		    return larger;
	  }
  
	  // Respond to a request to read from the first machine
	  private void writeResponse(CharsetEncoder encoder, String data) throws IOException {
		    String dataLength;
		    String packet;
		    dataLength = Integer.toString(data.getBytes(encoder.charset()).length);
		    packet = "00000000".substring(0, 8 - dataLength.length()) + dataLength;
		    packet += data;
		    if (debugLevel == 3) System.out.println("Writing response: *" + packet + "*");
		    socket.write(encoder.encode(CharBuffer.wrap(packet)));		    
	  }
}
