/*
 * Shared helpers that turn a WebDAV record into OkHttp objects and maintain the stored records and
 * certificates. Callers first get a builder from createClient, which uses either the default trust
 * or a single pinned certificate loaded from the app's private preferences and cached in
 * certCache. They then add digest and basic login with addCredentials, build the client, and pair
 * it with a request from buildRequest, whose URL follows the record's flag bits. fixDavFlags
 * rewrites MainActivity.remoteInfo in place, forgetCertificate drops a pinned certificate, and
 * showEncodingHelp explains the encoding option in a dialog.
 */
package my.onedrive;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.storage.StorageUris;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import my.dorvitra.BrowserUtils;
import my.download.MainActivity;
import my.download.MessageDialog;
import my.download.StringIds;

public abstract class DavUtils 
{
	/**
	 * Parsed certificates keyed by their hash and shared by all clients, so the preferences are
	 * decoded once per hash until forgetCertificate removes it.
	 */
	static HashMap certCache = new HashMap();

	/* 모든 WebDAV 항목에 URL 인코딩 플래그(2)를 켠다. */
	public static void fixDavFlags() 
	{
		String[] lines = MainActivity.remoteInfo.split("\n");
		StringBuilder sb = new StringBuilder();
		for (String line : lines)
		{
			// A newline goes before every line and the first one is removed at the end, which
			// joins the lines with no trailing separator.
			sb.append('\n');
			if (line.startsWith("dav://"))
			{
				String[] r = line.split(StorageUris.RECORD_SEPARATOR);
				int flag = Integer.parseInt(r[3]);
				r[3] = String.valueOf(flag|2);
				sb.append(r[0]);
				for (int i=1; i<r.length; i++)
				{
					sb.append(StorageUris.RECORD_SEPARATOR);
					sb.append(r[i]);
				}
			}
			else
			{
				sb.append(line);
			}
		}
		MainActivity.remoteInfo = sb.substring(1);
	}

	/* 인증서를 삭제한다. */
	public static void forgetCertificate(String hash, Context ctx)
	{
		// The cache entry must go as well, otherwise createClient would keep trusting the
		// certificate until the process ends.
		certCache.remove(hash);
		SharedPreferences pref = ctx.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.remove(hash);
		ed.apply();
	}

	/* 인증서의 CN 을 구한다. */
	static String commonName(Principal principal)
	{
		// A subject such as 'CN=host.example, O=Org' gives 'host.example'; without a CN part the
		// value of the first part is used, or the whole first part when it has no '='.
		String[] parts = principal.getName().split(",");
		for (String part : parts)
		{
			String[] p = part.split("=");
			if (p.length > 1 && p[0].equalsIgnoreCase("CN"))
			{
				return p[1].trim();
			}
		}
		String[] p = parts[0].split("=");
		if (p.length > 1)
		{
			return p[1].trim();
		}
		return parts[0];
	}

	/* 연결 설정을 한다. */
	static OkHttpClient.Builder createClient(final String host, String certHash, Context ctx)
			throws IOException, KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException
	{/* 인증서 체인을 구성한다. */
		OkHttpClient.Builder builder;
		// '-' as the host or the hash means no pinned certificate, so the platform's default trust
		// and hostname checks apply.
		if ("-".equals(host) || "-".equals(certHash))
		{
			builder = new OkHttpClient.Builder();
		}
		else
		{
			Certificate ce;
			ce = (Certificate) certCache.get(certHash);
			// On a cache miss the certificate is read from the preferences as Base64 text; a
			// missing entry or data that cannot be parsed returns null, which callers must handle.
			if (ce == null)
			{
				SharedPreferences pref = ctx.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
				String cert = pref.getString(certHash, null);
				if (cert == null) return null;

				byte[] b = Base64.decode(cert, Base64.NO_WRAP);
				Collection certs = parseCertificates(new ByteArrayInputStream(b));
				if (certs == null || certs.size() == 0) return null;

				ce = (Certificate) certs.iterator().next();
				certCache.put(certHash, ce);
			}
			// A keystore holding only this certificate makes it the sole trust anchor, so only
			// chains that end in it are accepted.
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			keyStore.setCertificateEntry("cert", ce);
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);

			// Accepts when any peer certificate lists the configured host as the value of a
			// subject alternative name, or, for a certificate without such names, as its common
			// name. It compares against the host parameter of createClient, not the name in s, and
			// any exception rejects the connection.
			HostnameVerifier v = new HostnameVerifier()
			{
				@Override
				public boolean verify(String s, SSLSession sslSession)
				{
					try
					{
						Certificate[] cs = sslSession.getPeerCertificates();
						X509Certificate ccs[] = new X509Certificate[cs.length];
						for (int i = 0; i < cs.length; i++)
						{
							ccs[i] = (X509Certificate) cs[i];
							Collection c = ccs[i].getSubjectAlternativeNames();
							if (c != null)
							{
								for (Object o : c)
								{
									List l = (List) o;
									// Each alternative-name entry is a list of type and value; the
									// last element is the value.
									if (l.get(l.size() - 1).equals(host)) return true;
								}
							}
							else
							{
								if (commonName(ccs[i].getSubjectDN()).equals(host))
									return true;
							}
						}
					}
					catch (Exception ignored) {}
					return false;
				}
			};

			builder = new OkHttpClient.Builder().sslSocketFactory(context.getSocketFactory(),
									(X509TrustManager) tmf.getTrustManagers()[0]
			).hostnameVerifier(v);
		}
		TimeUnit sec = TimeUnit.SECONDS;
		// Three seconds to connect and thirty to read, for pinned and default clients alike.
		return builder.connectTimeout(3L, sec).readTimeout(30L, sec);
	}

	/* X.509 인증서 스트림으로부터 인증서 객체를 생성한다. */
	static Collection parseCertificates(InputStream cStream)
	{
		// Returns null instead of throwing on any parse failure, and the finally block closes the
		// stream in every case.
		try
		{
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return cf.generateCertificates(cStream);
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (cStream != null)
			{
				try
				{
					cStream.close();
				}
				catch (Exception ignored) {}
			}
		}
	}

	/* 요청 객체를 구성한다. */
	static Request.Builder buildRequest(String rec[], String path)
			throws MalformedURLException
	{
		int flag = Integer.parseInt(rec[3]);
		// The first six characters of field 0 are the scheme prefix before the host; anything
		// after the host's first slash is ignored here, because path supplies the full path.
		String host = rec[0].substring(6);
		int slash = host.indexOf('/');
		if (slash > 0) host = host.substring(0, slash);

		StringBuilder p = new StringBuilder();
		// With flag value 2 set, the listed characters are percent-encoded one by one, so 'a b+c?'
		// becomes 'a%20b%2Bc%3F'. Because '%' is encoded too, path must be unencoded text.
		if ((flag & 2) != 0)
		{
			for (char ch : path.toCharArray())
			{
				switch (ch)
				{
					case '<':
					{
						p.append("%3C");
						break;
					}
					case '>':
					{
						p.append("%3E");
						break;
					}
					case '"':
					{
						p.append("%22");
						break;
					}
					case '|':
					{
						p.append("%7C");
						break;
					}
					case '%':
					{
						p.append("%25");
						break;
					}
					case '#':
					{
						p.append("%23");
						break;
					}
					case ' ':
					{
						p.append("%20");
						break;
					}
					case '?':
					{
						p.append("%3F");
						break;
					}
					case '+':
					{
						p.append("%2B");
						break;
					}
					default:
					{
						p.append(ch);
						break;
					}
				}
			}
		}
		else
		{
			p.append(path);
		}
		// Flag value 1 selects https; otherwise the URL uses http.
		String url = (((flag&1)!=0) ? "https://":"http://")+host+p.toString();
		// new URL rejects a malformed address with MalformedURLException before OkHttp sees it,
		// and every request carries an XML Content-Type header.
		return new Request.Builder().url(new URL(url))
				.header("Content-Type", "text/xml; charset=\"utf-8\"");
	}

	/* 서버 인증을 설정한다. */
	static void addCredentials(
			OkHttpClient.Builder builder, String id, String pw)
	{
		// The same credentials serve both schemes; DispatchingAuthenticator picks digest or basic
		// from the server's challenge.
		Credentials creds = new Credentials(id, pw);
		BasicAuthenticator authenticator = new BasicAuthenticator(creds);
		// A fresh cache for each builder is shared by the decorator and the interceptor, so later
		// requests on this client send the stored authorization up front instead of waiting for a
		// 401.
		ConcurrentHashMap authCache = new ConcurrentHashMap();
		DigestAuthenticator digestAuthenticator = new DigestAuthenticator(creds);
		builder.authenticator(new CachingAuthenticatorDecorator(new DispatchingAuthenticator.Builder()
				.with("digest", digestAuthenticator).with("basic", authenticator).build(), authCache))
				.addInterceptor(new AuthenticationCacheInterceptor(authCache));
	}

	public static void showEncodingHelp(final Activity activity)
	{
		// The positive button opens the encoding guide page in a browser.
		MessageDialog dlg = new MessageDialog(activity,
				activity.getString(StringIds.guide),
				activity.getString(StringIds.urlencoding_desc),
				activity.getString(StringIds.info))
		{
			@Override
			public void onPositive()
			{
				BrowserUtils.openUrl(activity, "https://blog.example/guide/urlencoding");
			}
		};
		dlg.showDialog();
	}
}
