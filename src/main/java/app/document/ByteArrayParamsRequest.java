package app.document;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class ByteArrayParamsRequest extends Request {
	private final	Response.Listener				responseListener;
	public Map responseHeaders;
	private Map               		params;

	/**
	 * Creates a new request with the given method.
	 *
	 * @param method the request {@link Method} to use
	 * @param url URL to fetch the byte[] at
	 * @param listener Listener to receive the byte[] response
	 * @param error Error listener
	 */
	public ByteArrayParamsRequest(int method, String url, Response.Listener listener, Response.ErrorListener error,
								HashMap params) {
		super(method, url, error);
		setShouldCache(false);
		this.responseListener = listener;
		// The map is stored by reference, not copied, so later changes to it show up in what getParams()
		// returns.
		this.params = params;
	}

	@Override
	protected Response parseNetworkResponse(NetworkResponse response) {
		// Volley runs this on a worker thread before deliverResponse, so the listener can read
		// responseHeaders when it gets the bytes.
		responseHeaders = response.headers;
		return Response.success(response.data,
                HttpHeaderParser.parseCacheHeaders(response));
	}

	protected void deliverBytes(byte[] bytes) {
		responseListener.onResponse(bytes);
	}

	@Override
	protected void deliverResponse(Object response) {
		// The cast always holds because parseNetworkResponse only returns response.data, which is
		// a byte[].
		deliverBytes((byte[]) response);
	}


	@Override
	protected Map getParams() {
		return params;
	}
}
