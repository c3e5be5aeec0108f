/*
 * Drives the server end to end over loopback sockets, with every test building its own server
 * state. setUp loads the shared configuration, and the first connect() of a test uses it to fill
 * Main's engine, engine cache, connection and phantom lists and listener. Each connect() then
 * accepts one client and starts a ConnectionThread for it. ask() and send() frame packets the way
 * the server reads them, and tearDown shuts Main down so that no engine outlives its test.
 */
package com.evvovan.oesocketserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Clients on a loopback socket, served by ConnectionThread on the engine stand-in
public class ServerTest {
	private Properties properties;
	private ServerSocketChannel listener = null;

	@Before
	public void setUp() throws IOException {
		properties = new Properties();
		FileInputStream config = new FileInputStream("../eserver.cfg");
		properties.load(config);
		config.close();
	}

	@After
	public void tearDown() {
		// JUnit makes a new instance for each test, so listener is null again and the next test's
		// first connect() builds a new cache after this one is released.
		Main.shutdown();
	}

	// Connect a client and start its connection, as Main does once the licence is confirmed
	private Socket connect() throws IOException {
		// Only the first connect() of a test builds the cache, so properties a test changes must
		// be set before that call.
		if (listener == null) {
			Main.engine = new OEngine();
			Main.engine.initApi();
			// IdleTimeout is in minutes, and 0 lets any free engine idle for more than 0 seconds
			// be released.
			Main.engineCache = new e(Integer.valueOf(properties.getProperty("MaxEngines")),
					Integer.valueOf(properties.getProperty("IdleTimeout")), 0, properties);
			Main.connections = new ArrayList();
			Main.phantoms = new ArrayList();
			Main.listener = listener = ServerSocketChannel.open();
			// Port 0 lets the system choose a free port, which the client then reads back.
			listener.socket().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		}
		Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.socket().getLocalPort());
		client.setSoTimeout(10000);
		// The channel blocks by default, and the client has already connected, so accept() returns
		// its socket at once.
		ConnectionThread connection = new ConnectionThread(listener.accept(), Main.engineCache, properties, 0, "KEY-1");
		connection.start();
		Main.connections.add(connection);
		return client;
	}

	// Close the client and wait until its connection is done
	private static void disconnect(Socket client, int connection) throws Exception {
		client.close();
		((ConnectionThread)Main.connections.get(connection)).join(10000);
	}

	// Send a packet (8-digit length in bytes, then chr(1)-separated fields) and read the reply, framed the same way
	private String ask(Socket client, String... fields) throws IOException {
		send(client, fields);
		DataInputStream in = new DataInputStream(client.getInputStream());
		byte[] length = new byte[8];
		in.readFully(length);
		// The header holds ASCII digits, so "00000005" gives a 5-byte body.
		byte[] data = new byte[Integer.parseInt(new String(length, "ISO-8859-1"))];
		in.readFully(data);
		return new String(data, properties.getProperty("Encoding"));
	}

	private void send(Socket client, String... fields) throws IOException {
		byte[] data = String.join("\1", fields).getBytes(properties.getProperty("Encoding"));
		client.getOutputStream().write(String.format("%08d", data.length).getBytes("ISO-8859-1"));
		client.getOutputStream().write(data);
	}

	@Test
	public void runsTheScriptInEachMode() throws IOException {
		Socket client = connect();
		assertEquals("a\tb\r\nc\1", ask(client, "", "a,b", "c"));
		assertEquals("abc\1", ask(client, "0", "a", "~b", "#c"));
		assertEquals("1\1a\tb\1", ask(client, "1", "a,b", "c"));
		assertEquals("a\r\nc\1", ask(client, "2", "a", "c"));
		assertEquals("4\1ac\1", ask(client, "3", "a", "#c"));
	}

	@Test
	public void readsOnRowByRowInPickMode() throws IOException {
		Socket client = connect();
		assertEquals("1\1a\1", ask(client, "1", "a", "~partial"));
		assertEquals("2\1partial\1", ask(client, "-1"));
		assertEquals("0\1\1", ask(client, "-1"));
		// Nothing outstanding
		assertEquals("4\1\1", ask(client, "-1"));
	}

	@Test
	public void answersRequestsForInput() throws IOException {
		Socket client = connect();
		assertEquals("3\1Name\1", ask(client, "1", "?Name", "b"));
		assertEquals("1\1Ann\1", ask(client, "-2", "Ann"));
		assertEquals("1\1b\1", ask(client, "-1"));
		assertEquals("3\1\1", ask(client, "1", "?"));
		// Immediate mode answers with "" by itself
		assertEquals("Name\r\nb\1", ask(client, "0", "?Name", "b"));
	}

	@Test
	public void endsTheRequestWithNoReply() throws IOException {
		Socket client = connect();
		assertEquals("1\1a\1", ask(client, "1", "a", "b"));
		// "-3" makes the handler return null, so no reply comes back, and ask() would wait until
		// the socket timeout.
		send(client, "-3");
		// With the request ended, "-1" finds nothing outstanding and gets the empty result.
		assertEquals("4\1\1", ask(client, "-1"));
	}

	@Test
	public void answersLocalCommands() throws IOException {
		Socket client = connect();
		// The handler takes its engine on its first packet, so this later connection asks first
		// and gets L1, which leaves L2 for client.
		assertEquals("1\1a\1", ask(connect(), "1", "a", "b"));
		assertEquals("1\1KEY-1\1", ask(client, "1", "!1", "!2", "!4"));
		assertEquals("1\1\\\\.\\L1\u00fcQ1\u00fcOEAPP\u00fc65\u00fc1\u00fc\u00fcOESCRIPT\1", ask(client, "-1"));
		assertEquals("1\0011.0.0c \\\\.\\L2\1", ask(client, "-1"));
	}

	@Test
	public void startsAPhantomOnASecondEngine() throws Exception {
		assertEquals("1\1Phantom started\1", ask(connect(), "1", "!3/A/!4"));
		((g)Main.phantoms.get(0)).join(10000);
		// Index 1 is the phantom's engine, because the connection started just before it took
		// index 0.
		assertEquals("0\1A\r\n1.0.0c \\\\.\\L2\1", Main.engineCache.engines.get(1).result);
		// Free again: the next connection is given it
		assertEquals("1\0011.0.0c \\\\.\\L2\1", ask(connect(), "1", "!4"));
	}

	@Test
	public void cachesEnginesUpToMaxEnginesAndReleasesIdleOnes() throws Exception {
		properties.setProperty("MaxEngines", "2");
		// With a timeout of 0, a free engine is dropped once idleSeconds() exceeds 0.
		properties.setProperty("IdleTimeout", "0");
		Socket first = connect();
		Socket second = connect();
		assertEquals("1\0011.0.0c \\\\.\\L1\1", ask(first, "1", "!4"));
		assertEquals("1\0011.0.0c \\\\.\\L2\1", ask(second, "1", "!4"));
		// Both engines are in use and the cache is full, so b() returns null.
		assertEquals("No engine available\1", ask(connect(), "0", "a"));
		disconnect(first, 0);
		Socket fourth = connect();
		// The free L1 has the same summary as the wanted engine, so it is reused rather than a
		// third one being created.
		assertEquals("1\0011.0.0c \\\\.\\L1\1", ask(fourth, "1", "!4"));
		disconnect(fourth, 3);
		// Lets L1 stay idle for over a second. Freeing second then makes releaseIdle() drop L1,
		// while L2 was just touched and stays, which leaves only L2 in the list.
		Thread.sleep(1100);
		disconnect(second, 1);
		assertEquals("\\\\.\\L2,Q2,OEAPP,65,1,,OESCRIPT", Main.engineCache.a("", "|", ",", null));
	}

	@Test
	public void clientGoingAwayEndsOrFinishesTheRequestByKeepAlive() throws Exception {
		properties.setProperty("MaxEngines", "1");
		Socket client = connect();
		assertEquals("1\1a\1", ask(client, "1", "a", "?Name", "b"));
		// Without KeepAlive the outstanding request is ended, so the result keeps the first row.
		disconnect(client, 0);
		OEngine engine = Main.engineCache.engines.get(0);
		assertFalse(engine.hasRequest());
		assertEquals("1\1a\1", engine.result);
		properties.setProperty("KeepAlive", "1");
		client = connect();
		assertEquals("1\1a\1", ask(client, "1", "a", "?Name", "b"));
		client.close();
		// The connection stays until it is shut down
		ConnectionThread connection = (ConnectionThread)Main.connections.get(1);
		while (connection.isAlive() && connection.getState() != Thread.State.TIMED_WAITING) Thread.sleep(10);
		assertTrue(connection.isAlive());
		// With KeepAlive the request is read on in mode 0 to its end, giving the same reply as
		// immediate mode.
		assertEquals("Name\r\nb\1", engine.result);
		// The kept-alive connection has handed its engine back, so a new connection gets it even
		// with MaxEngines 1.
		assertEquals("1\1a\1", ask(connect(), "1", "a"));
		Main.shutdown();
		connection.join(10000);
		assertFalse(connection.isAlive());
	}

	@Test
	public void shutdownReleasesEveryCachedEngine() throws IOException {
		assertEquals("1\1a\1", ask(connect(), "1", "a", "b"));
		OEngine engine = Main.engineCache.engines.get(0);
		Main.shutdown();
		assertFalse(engine.isReady());
		assertEquals("", Main.engineCache.a("", "|", ",", null));
	}

	@Test
	public void framesPacketsByTheirLengthInBytes() throws IOException {
		char[] row = new char[10000];
		Arrays.fill(row, 'x');
		assertEquals(new String(row) + "\1", ask(connect(), "0", new String(row)));
		properties.setProperty("Encoding", "UTF-8");
		assertEquals("\u00e9\1", ask(connect(), "0", "\u00e9"));
	}

	@Test
	public void storesTheLicenseKeyAndIsRefused() throws IOException {
		InputStream console = System.in;
		// c.a() reads its key from System.in, so a fixed line is fed in its place.
		System.setIn(new ByteArrayInputStream("KEY-1\n".getBytes()));
		try {
			assertTrue(new c().a());
			c license = new c();
			assertEquals("KEY-1", license.c());
			// confirm() returns null unless the server answers with "OK ".
			assertNull(license.b());
		}
		finally {
			System.setIn(console);
			// eserver.lic is written in the working directory, and removing it keeps the stored
			// key out of later runs.
			new File("eserver.lic").delete();
		}
	}
}
