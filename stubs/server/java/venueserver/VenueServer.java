/*
 * Stand-in for the venue's server (the web services, account pages, images and push/version
 * check that the app calls), which can't be had here. A plain JDK HTTP server on 127.0.0.1:80 and
 * an HTTPS server on 127.0.0.1:443; the host names of the app's URLs point here through
 * stubs/server/hosts (-Djdk.net.hosts.file). State lives in Site, seeded from stubs/server/site.json.
 */
package venueserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Routes the requests of the app to the Site: JSON functions of the web services, the PayBitSystem
 * form calls, the account pages (XML, gzip), the push/version check, the web pages of the tabs
 * and placeholder images.
 */
public class VenueServer
{
	private static Site					s_site		= null;
	private static HttpServer			s_http		= null;
	private static HttpsServer			s_https		= null;

	/** "name_640x360.png": a placeholder image of that size */
	private static final Pattern		IMAGE_SIZE	= Pattern.compile("_(\\d+)x(\\d+)\\.(png|jpg)$");

	/**
	 * Starts both servers once per JVM; later calls, also from other class loaders (Robolectric
	 * loads the tests' classes in its own), do nothing.
	 */
	public static synchronized void start() throws Exception
	{
		if (System.getProperty("venue.server.running") != null)
		{
			return;
		}
		Site site = new Site(new JSONObject(new String(readAll(new FileInputStream(System.getProperty("venue.site", "stubs/server/site.json"))),
				StandardCharsets.UTF_8)));

		s_site = site;
		s_http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		s_http.createContext("/", VenueServer::handle);
		s_http.setExecutor(Executors.newCachedThreadPool());
		s_http.start();

		char[] caPassword = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(new FileInputStream(System.getProperty("venue.keystore", "target/server.jks")), caPassword);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, caPassword);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);

		s_https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		s_https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		s_https.createContext("/", VenueServer::handle);
		s_https.setExecutor(Executors.newCachedThreadPool());
		s_https.start();

		System.setProperty("venue.server.running", "true");
		System.out.println("venue server on 127.0.0.1:80 and :443");
	}

	/**
	 * @return the site of the servers started from this class loader, null if none
	 */
	public static Site site()
	{
		return s_site;
	}

	public static void main(String[] _args) throws Exception
	{
		start();
	}

	private static void handle(HttpExchange _exchange)
	{
		try
		{
			String strPath = _exchange.getRequestURI().getPath();
			byte[] baBody = readAll(_exchange.getRequestBody());
			String strBody = new String(baBody, StandardCharsets.UTF_8);
			Map<String, String> mapQuery = parseForm(_exchange.getRequestURI().getRawQuery());
			String strFunction = strPath.substring(strPath.lastIndexOf('/') + 1);

			if (strPath.contains("/BarForceService.svc/") || strPath.contains("/Misc/") || strPath.contains("/OrderService.svc/"))
			{
				sendJson(_exchange, s_site.call(strFunction, new JSONObject(strBody)));
			}
			else if (strPath.endsWith("/paybitsystem/CallWBSMethod.aspx"))
			{
				Map<String, String> mapForm = parseForm(strBody);
				sendJson(_exchange, s_site.callWbs(mapForm.get("method"), new JSONObject(mapForm.get("reqData"))));
			}
			else if (strPath.endsWith("/GetAccountData.aspx"))
			{
				mapQuery.putAll(parseForm(strBody));
				String strXml = s_site.getAccountData(mapQuery);
				// an unknown login gets no account data
				send(_exchange, strXml != null ? 200 : 403, "text/xml; charset=utf-8", strXml != null ? gzip(strXml.getBytes(StandardCharsets.UTF_8)) : new byte[0], strXml != null);
			}
			else if (strPath.endsWith("/Ueberweisung.aspx"))
			{
				mapQuery.putAll(parseForm(strBody));
				send(_exchange, 200, "text/xml; charset=utf-8", gzip(s_site.transferMoney(mapQuery).getBytes(StandardCharsets.UTF_8)), true);
			}
			else if (strPath.endsWith("/AndroidPushUpdate.aspx"))
			{
				sendJson(_exchange, s_site.pushUpdate(parseForm(strBody)));
			}
			else if (strPath.startsWith("/uploads/"))
			{
				byte[] baPicture = s_site.getUpload(strFunction);
				send(_exchange, baPicture != null ? 200 : 404, "image/jpeg", baPicture != null ? baPicture : new byte[0], false);
			}
			else if (strPath.matches(".*\\.(png|jpg)$") || strPath.endsWith("/picture"))
			{
				send(_exchange, 200, "image/png", placeholderImage(strPath), false);
			}
			else if (strPath.endsWith("/OpenOrders.aspx"))
			{
				String strAccept = _exchange.getRequestHeaders().getFirst("Accept");
				int iOpenOrders = s_site.countOpenOrders(mapQuery.get("PersonID"), mapQuery.get("UDID"));
				if (strAccept != null && strAccept.contains("application/json"))
				{
					sendJson(_exchange, new JSONObject().put("OpenOrders", iOpenOrders));
				}
				else
				{
					sendHtml(_exchange, s_site.openOrdersPage(mapQuery.get("PersonID"), mapQuery.get("UDID")));
				}
			}
			else
			{
				String strPage = s_site.getPage(strPath);
				if (strPage != null)
				{
					sendHtml(_exchange, strPage);
				}
				else
				{
					send(_exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), false);
				}
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			try
			{
				send(_exchange, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8), false);
			}
			catch (Exception e)
			{
				// the client is gone
			}
		}
	}

	private static void sendJson(HttpExchange _exchange, JSONObject _json) throws Exception
	{
		send(_exchange, 200, "application/json; charset=utf-8", _json.toString().getBytes(StandardCharsets.UTF_8), false);
	}

	private static void sendHtml(HttpExchange _exchange, String _strHtml) throws Exception
	{
		send(_exchange, 200, "text/html; charset=utf-8", _strHtml.getBytes(StandardCharsets.UTF_8), false);
	}

	private static void send(HttpExchange _exchange, int _iStatus, String _strType, byte[] _baBody, boolean _bGzip) throws Exception
	{
		_exchange.getResponseHeaders().set("Content-Type", _strType);
		if (_bGzip)
		{
			_exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		_exchange.sendResponseHeaders(_iStatus, _baBody.length == 0 ? -1 : _baBody.length);
		OutputStream os = _exchange.getResponseBody();
		os.write(_baBody);
		os.close();
	}

	/**
	 * A PNG of one colour (from the name) in the size that the name gives, 320x240 otherwise.
	 */
	private static byte[] placeholderImage(String _strPath) throws Exception
	{
		Matcher matcher = IMAGE_SIZE.matcher(_strPath);
		boolean bSized = matcher.find();
		int iWidth = bSized ? Integer.parseInt(matcher.group(1)) : 320;
		int iHeight = bSized ? Integer.parseInt(matcher.group(2)) : 240;
		BufferedImage image = new BufferedImage(Math.min(iWidth, 2048), Math.min(iHeight, 2048), BufferedImage.TYPE_INT_RGB);
		int iColor = new Color(Color.HSBtoRGB((_strPath.hashCode() & 0xff) / 255f, 0.4f, 0.85f)).getRGB();
		for (int y = 0; y < image.getHeight(); y++)
		{
			for (int x = 0; x < image.getWidth(); x++)
			{
				image.setRGB(x, y, iColor);
			}
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageIO.write(image, "png", baos);
		return baos.toByteArray();
	}

	private static byte[] gzip(byte[] _baData) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(baos);
		gzip.write(_baData);
		gzip.close();
		return baos.toByteArray();
	}

	static Map<String, String> parseForm(String _strForm) throws Exception
	{
		Map<String, String> map = new HashMap<String, String>();
		if (_strForm != null && !_strForm.isEmpty())
		{
			for (String strPair : _strForm.split("&"))
			{
				int i = strPair.indexOf('=');
				if (i > 0)
				{
					map.put(URLDecoder.decode(strPair.substring(0, i), "UTF-8"), URLDecoder.decode(strPair.substring(i + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static byte[] readAll(InputStream _inputStream) throws Exception
	{
		try (InputStream is = _inputStream)
		{
			return is.readAllBytes();
		}
	}
}
