package com.dalvodex.platnum2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's Shoutcast status page, http://host:port/7.html of the stream URL. Inside
 * its body are seven comma-separated fields: current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate and the song title.
 */
final class LiveMetadataTask extends TrackInfoTask<String, TrackResult>
{
	/** The server answered the status page with an HTTP client error page: it has no 7.html. */
	static final int ERROR_NO_STATUS_PAGE = -1;
	/** The server answered with an HTTP server error, which may pass. */
	static final int ERROR_SERVER = -2;
	/** The page the server answered holds no status fields. */
	static final int ERROR_NOT_STATUS_PAGE = -3;

	interface ResultListener
	{
		void onResult(TrackResult result);

		/**
		 * The status page was an error page. html is the stream URL whose 7.html it was, so that
		 * a screen can skip that stream's lookup next time; the fallback follows.
		 */
		void onError(String html, int errorCode);
	}

	private final ResultListener listener;
	private volatile String errorUrl;
	private volatile int errorCode;

	LiveMetadataTask(ResultListener listener, Runnable fallback, Runnable error)
	{
		super(fallback, error);
		this.listener = listener;
	}

	@Override
	TrackResult load(String streamUrl) throws IOException
	{
		URL stream = new URL(streamUrl);
		// getPort() is -1 when the stream URL names no port, and the URL then uses the protocol's
		// default port.
		HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
				stream.getPort(), "/7.html").openConnection();
		// Shoutcast sends the status page only to browsers; other clients get the stream.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		// 15 seconds each for connecting and for every read.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try
		{
			int responseCode = connection.getResponseCode();
			// 5xx is tested before 4xx because both are at least 400.
			if (responseCode >= 500)
				return error(streamUrl, ERROR_SERVER);
			if (responseCode >= 400)
				return error(streamUrl, ERROR_NO_STATUS_PAGE);
			String page = read(connection.getInputStream());
			String lower = page.toLowerCase(Locale.US);
			int start = lower.indexOf("<body>");
			int end = lower.indexOf("</body>", start);
			// Start + 6 skips "<body>". The limit of 7 keeps commas of the title in the last
			// field: "1,1,5,100,1,128,A, B" gives the title "A, B".
			String[] fields = start < 0 || end < 0 ? new String[0] : page.substring(start + 6, end).split(",", 7);
			if (fields.length < 7)
				return error(streamUrl, ERROR_NOT_STATUS_PAGE);
			try
			{
				return new TrackResult(number(fields[0]), number(fields[1]), number(fields[2]), number(fields[3]),
						number(fields[4]), number(fields[5]), fields[6].trim());
			}
			catch (NumberFormatException e)
			{
				// A field that is not an integer means the page is not a status page.
				return error(streamUrl, ERROR_NOT_STATUS_PAGE);
			}
		}
		finally
		{
			connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(TrackResult result)
	{
		// errorCode is set on the worker thread in load and read here on the main thread, hence
		// volatile. The error reaches the listener before the base class handles the null result.
		if (errorCode != 0)
			listener.onError(errorUrl, errorCode);
		super.onPostExecute(result);
	}

	@Override
	void deliver(TrackResult result)
	{
		listener.onResult(result);
	}

	private TrackResult error(String streamUrl, int code)
	{
		errorUrl = streamUrl;
		errorCode = code;
		// A null result signals no track info; errorUrl and errorCode tell onPostExecute why.
		return null;
	}

	private static int number(String field)
	{
		return Integer.parseInt(field.trim());
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try
		{
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
		}
		finally
		{
			in.close();
		}
		// Decoded as UTF-8 whatever charset the server names.
		return out.toString("UTF-8");
	}
}
