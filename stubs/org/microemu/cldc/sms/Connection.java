/*
 * Stand-in for the SMS centre: MicroEmulator opens "sms://<number>" through this class, and the
 * one in microemu-jsr-120 sends nothing. It must come before that jar on the class path.
 * send() refuses an address that is not a phone number, as a network would, and appends each
 * message to the outbox file named by the system property sms.outbox (default sms-outbox.txt):
 * "To: <number>", the text, then an empty line.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class Connection implements MessageConnection, org.microemu.cldc.ClosedConnection {
	private String address;

	public javax.microedition.io.Connection open(String name) {
		address = name;
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String to) {
		Text message = new Text();
		message.setAddress(to);
		return message;
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("the SMS centre stand-in only sends");
	}

	public void send(Message message) throws IOException {
		String number = message.getAddress().substring("sms://".length());
		if (!number.matches("\\+?[0-9]{3,15}")) {
			throw new IOException("not a phone number: " + number);
		}
		try (Writer out = new OutputStreamWriter(new FileOutputStream(
				System.getProperty("sms.outbox", "sms-outbox.txt"), true), "UTF-8")) {
			out.write("To: " + number + "\n" + ((TextMessage) message).getPayloadText() + "\n\n");
		}
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}

	private static class Text implements TextMessage {
		private String address, text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
