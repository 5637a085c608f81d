package com.nokia.odnp.slp.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Connector {
	Connection open() throws IOException;

	/**
	 * This wraps one HTTPS exchange. Headers must be added before either stream is opened.
	 */
	public interface Connection {
		OutputStream openOutput() throws IOException;

		InputStream openInput() throws IOException;

		void disconnect();

		/**
		 * Returns the value of the content-type header field.
		 * 
		 * @return the content type of the resource that URL references, or null
		 *         if not known.
		 */
		String getContentType();

		void addHeader(String name, String value);

	}
}
