package com.belrorel.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;

/**
 * Stand-in for the document server's handler of an HTTP response that copies the body in an
 * output stream, which it does not close. A status other than 2xx is an error.
 */
public class StreamHttpClientResponseHandler implements HttpClientResponseHandler<Long> {

	private final OutputStream out;

	public StreamHttpClientResponseHandler(OutputStream out) {
		this.out = out;
	}

	/**
	 * @return the number of bytes copied
	 */
	@Override
	public Long handleResponse(ClassicHttpResponse response) throws IOException {
		int status = response.getCode();
		if (status < HttpStatus.SC_SUCCESS || status >= HttpStatus.SC_REDIRECTION)
			throw new IOException("HTTP request failed, HTTP status: %d %s".formatted(status,
					response.getReasonPhrase()));
		HttpEntity entity = response.getEntity();
		if (entity == null)
			return 0L;
		try (InputStream in = entity.getContent()) {
			return in.transferTo(out);
		}
	}
}
