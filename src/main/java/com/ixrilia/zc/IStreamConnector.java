package com.ixrilia.zc;

import java.io.IOException;

/**
 * A connection to a controller, by name and URI.
 */
public interface IStreamConnector {
	void connect() throws IOException;

	void disconnect();

	String getName();

	String getUri();

	boolean isConnected();

	byte[] read(byte[] buffer) throws IOException;

	void setAsyncReadListener(IAsyncReadListener listener) throws IOException;

	boolean supportsAsyncReading();

	void write(byte[] buffer) throws IOException;
}
