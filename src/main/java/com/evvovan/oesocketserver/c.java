package com.evvovan.oesocketserver;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Properties;

/**
 * The licence checker: keeps the licence key in eserver.lic and has the licensing server confirm it
 */
public final class c extends Thread {
	private Properties license = new Properties();
	private volatile String text = null;	// the licence's text, once confirmed
	private boolean checked = false;

	// Load our licence file if there is one
	public c() {
		try {
			FileInputStream licenseBuffer = new FileInputStream("eserver.lic");
			license.load(licenseBuffer);
			licenseBuffer.close();
		}
		catch (Exception e) {
		}
	}

	// Ask for the licence key on the console and store it
	public final boolean a() {
		System.out.print("License key: ");
		try {
			String key = new BufferedReader(new InputStreamReader(System.in)).readLine();
			if (key == null || key.trim().equals("")) return false;
			license.setProperty("LicenseKey", key.trim());
			FileOutputStream licenseBuffer = new FileOutputStream("eserver.lic");
			license.store(licenseBuffer, null);
			licenseBuffer.close();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	// The licence's text when the licensing server has confirmed our key, else null
	public synchronized final String b() {
		if (!checked) {
			checked = true;
			text = confirm();
		}
		return text;
	}

	// The licence key
	public final String c() {
		return license.getProperty("LicenseKey");
	}

	// Have the licensing server confirm our key again every hour
	@Override
	public final void run() {
		while (!isInterrupted()) {
			try {
				Thread.sleep(3600000);
			}
			catch (InterruptedException e) {
				return;
			}
			text = confirm();
		}
	}

	// Ask the licensing server to confirm our key
	private String confirm() {
		String key = c();
		String[] server = license.getProperty("LicenseServer", "localhost:8089").split(":");
		if (key == null) return null;
		try {
			Socket socket = new Socket(server[0], Integer.parseInt(server[1]));
			try {
				socket.setSoTimeout(30000);
				socket.getOutputStream().write((key + "\n").getBytes("UTF-8"));
				String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
				return (answer != null && answer.startsWith("OK ")) ? answer.substring(3) : null;
			}
			finally {
				socket.close();
			}
		}
		catch (Exception e) {
			return null;
		}
	}
}
