/*
 * Represents one file or folder on a WebDAV server as a StorageFile whose path is a record of
 * fields joined by StorageUris.RECORD_SEPARATOR: field 0 holds the server address and base path,
 * fields 1 and 2 the login, field 3 the flag bits, fields 4 and 5 the host and certificate hash
 * used for TLS, and field 6 the resource path. Listing sends a Depth 1 PROPFIND through DavUtils
 * and turns each response element into a child DavResource. The size and time of a file are loaded
 * lazily by listing its parent and matching the name. Each request records its outcome in status,
 * and openRange keeps the response body open until close is called.
 */
package my.onedrive;

import android.content.Context;
import android.os.Looper;

import app.storage.FileAttributes;
import app.storage.FileFilter2;
import app.storage.StorageFile;
import app.storage.StorageUris;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLHandshakeException;

import my.download.ArchiveLoader;

/* WebDAV 의 자원(파일, 폴더) 표현 */
public class DavResource implements StorageFile
{ private String path;
	private boolean directory;
	private Long contentLength;
	private Long lastModified;
	/**
	 * Outcome of the last request: the private constructor and loadInfo reset it to 0, each
	 * request sets it to FLAG_MIN_VALUE once a client exists, and a failure replaces that with an
	 * error flag.
	 */
	private int status = StorageUris.STATUS_INITIAL;
	/**
	 * Created lazily by propfind; readProps also uses it, so readProps relies on the formatter of
	 * the object that ran the propfind.
	 */
	private SimpleDateFormat dateFormat;
	private String serverName;
	private static final MediaType
			CONTENT_TYPE_XML = MediaType.get("text/xml");
	/**
	 * Body of the last openRange response, held open so that the returned stream stays readable
	 * until close releases it.
	 */
	private ResponseBody responseBody;
	private Context context;

	/**
	 * Used for children built from PROPFIND entries: directory starts false, and size and time
	 * start null until readProps fills them.
	 */
	private DavResource(String path, Context context)
	{ this.path = path;
		this.context = context;
		status = 0;
	}

	/* 부모 폴더 목록에서 이 자원의 정보를 가져온다. */
	private void loadParentInfo()
	{ int i = path.lastIndexOf('/');
		if (i < 0) return;

		String name = path.substring(i+1);
		String pp = path.substring(0, i);
		// If the slash was the first character of field 6, the parent would end in the separator
		// with an empty path field, so the slash is kept: the path field '/a.txt' gives parent
		// field '/' and name 'a.txt'.
		if (pp.endsWith(StorageUris.RECORD_SEPARATOR)) pp = path.substring(0, i+1);
		DavResource prt = new DavResource(pp, true, context);
		List lst = prt.listChildren(new FileFilter2()
		{
			@Override
			public boolean accept(String entryName, boolean readable, boolean isFile)
			{ return isFile && name.equals(entryName); }
		});
		if (lst.size() > 0)
		{ StorageFile st = (StorageFile) lst.get(0);
			contentLength = st.size();
			lastModified = st.getModified();
		}
	}

	/* XML 태그의 prefix 를 삭제한다. */
	private String stripNamespace(String s)
	{ if (s == null) return s;
		// Keeps the local name after the first colon, so 'D:href' becomes 'href' and responses
		// match whatever prefix the server binds to the DAV namespace.
		int i = s.indexOf(':');
		return (i < 0) ? s : s.substring(i+1);
	}

	/* 자식 자원들을 가져온다.
	 * 요청에 오류가 있는 경우 status 가 설정된다. */
	private void propfind(String path, String rPath,
	                              String host, String certHash,
	                              ArrayList lst, FileFilter2 ff)
	{ if (this.dateFormat == null)
	{ dateFormat = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		// HTTP dates such as getlastmodified use English day and month names in GMT, so the
		// pattern is fixed to Locale.US and the GMT zone whatever the device settings are.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

		try
		{ String rec[] = path.split(StorageUris.RECORD_SEPARATOR);
			OkHttpClient.Builder clientb = DavUtils.createClient(host, certHash, context);
			// Fields 1 and 2 of the path argument supply the user name and password for both
			// digest and basic authentication.
			DavUtils.addCredentials(clientb, rec[1], rec[2]);

			OkHttpClient client = clientb.build();
			if (client == null)
			{ if (!"-".equals(host))
				status = FileAttributes.FLAG_SSL_ERROR;
				return;
			}
			// Marks that a request is under way; the value stays in place when the listing
			// succeeds.
			status = StorageUris.FLAG_MIN_VALUE;

			Request.Builder req = DavUtils.buildRequest(rec, rPath);
			// Depth 1 asks for the folder and its direct children only; parseResponse drops the
			// folder's own entry.
			req = req.header("Depth", "1");
			req = req.method("PROPFIND", RequestBody.create(CONTENT_TYPE_XML,
					"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
							"<D:propfind xmlns:D=\"DAV:\"><D:prop>" +
							"<D:getcontentlength/><D:getcontenttype/>" +
							"<D:getlastmodified/><D:resourcetype/>" +
							"</D:prop></D:propfind>"));

			Response resp = client.newCall(req.build()).execute();
			// The finally block closes the response whether parsing succeeds or throws, which
			// releases the connection.
			try {
			int stCode = resp.code();
			// Any 2xx status is parsed as a multistatus listing. Otherwise 401 sets
			// FLAG_NETWORK_ERROR, 403 and 405 set FLAG_UNSUPPORT_ERROR, 404 sets FLAG_2 unless
			// rPath equals the record's last field, and any other code sets FLAG_CHROOT_ERROR.
			if (stCode/100 == 2)
			{ String s = resp.header("Server");
				if (s != null) serverName = s;
				// The body is decoded in the charset named by Content-Type, defaulting to UTF-8;
				// the same charset name is later used to percent-decode hrefs.
				String n = StandardCharsets.UTF_8.name();
				MediaType ct = resp.body().contentType();
				Charset ch = ct == null ? null : ct.charset();
				if (ch != null) n = ch.name();
				// Parsed in XML mode so that tag names keep their prefixes; the first child of the
				// document is the root element.
				Element m = Jsoup.parse(
						resp.body().byteStream(), n, ".", Parser.xmlParser())
						.children().first();

				if ("multistatus".equals(stripNamespace(m.tagName())))
				{ Elements mLst = m.children();
					// Flag value 2 means buildRequest percent-encodes paths for this server, and
					// parseResponse then protects '+' while decoding hrefs.
					boolean isUrlEncoded =
							(Integer.parseInt(rec[3])&2)!=0;
					for (int i=0; i<mLst.size(); i++)
					{ Element msElm = mLst.get(i);
					/* 응답 하나 */
						if ("response".equals(
								stripNamespace(msElm.tagName())))
						{ DavResource res = parseResponse(
								msElm, rPath, n, isUrlEncoded);
							// The filter always receives readable=true, and isFile as the inverse
							// of the directory flag; with no filter every parsed child is kept.
							if (res != null &&
									(ff == null ||
											ff.accept(res.name(), true, !res.isDirectory2())))
							{ lst.add(res); }
						}
					}
				}
			}
			else
			{ if (stCode == 401) this.status = FileAttributes.FLAG_NETWORK_ERROR;
			else if (stCode == 404)
			{ if (!rPath.equals(rec[rec.length-1]))
				this.status = StorageUris.FLAG_2;
				else
					this.status = FileAttributes.FLAG_CHROOT_ERROR;
			}
			else if (stCode == 405 || stCode == 403) this.status = FileAttributes.FLAG_UNSUPPORT_ERROR;
			else this.status = FileAttributes.FLAG_CHROOT_ERROR;}
			} finally { resp.close(); }
		}
		catch (Exception e)
		{ String msg = e.getMessage();
			// Certificate validation failures map to FLAG_SSL_ERROR, the same status as a missing pinned
			// certificate. Every other failure maps to FLAG_CHROOT_ERROR.
			if ((msg != null && msg.indexOf(
					"CertPathValidatorException") > 0) ||
					e instanceof SSLHandshakeException)
			{ this.status = FileAttributes.FLAG_SSL_ERROR; }
			else status = FileAttributes.FLAG_CHROOT_ERROR; }
	}

	/* XML 응답 하나를 분석한다. */
	private DavResource parseResponse(
			Element res, String p, String n, boolean isUrlEnc)
	{ Elements chldn = res.children();
		// The first child must be href; an entry that starts with anything else is skipped by
		// returning null.
		Element hrf = chldn.first();
		if (!"href".equals(stripNamespace(hrf.tagName())))
		{ return null; }

		String nm = getNodeText(hrf.childNode(0));
		// URLDecoder turns '+' into a space, so on encoded servers a literal plus is re-escaped
		// first: 'a+b.txt' becomes 'a%2Bb.txt' and decodes back to 'a+b.txt', not 'a b.txt'.
		if (isUrlEnc) nm = nm.replace("+", "%2B");
		// If the response charset is unknown, decoding falls back to UTF-8, and if that also fails
		// the raw text is kept.
		try
		{ nm = URLDecoder.decode(nm, n); }
		catch (UnsupportedEncodingException e)
		{ try{nm = URLDecoder.decode(nm, StandardCharsets.UTF_8.name());}
		catch (Exception ee){} }
		// Removing a trailing slash lets the folder's own entry match p, and it gives children
		// their names without one.
		if (nm.charAt(nm.length()-1) == '/')
			nm = nm.substring(0, nm.length()-1);
		int ii = nm.indexOf("://");
		if (ii>0)
		{ ii = nm.indexOf('/', ii + 3);
			if (ii <= 0) return null;
			nm = nm.substring(ii);
		}
		// The entry for the requested folder equals p and is dropped, and so is an empty name.
		if (p.equals(nm) ||
				nm.length() == 0)
		{ return null; }
		// The rest after p is appended to this object's own path field, not to the path argument
		// of propfind: p '/dav/docs' and href '/dav/docs/a.txt' give path + '/a.txt'.
		if (nm.startsWith(p))
		{ nm = nm.substring(p.length()); }
		DavResource resp = new DavResource(path + nm, context);
		// Only the first prop inside the second child is read, and only when that child is
		// propstat; other propstat blocks are ignored.
		if (chldn.size() > 1)
		{ Element pro = chldn.get(1);
			if ("propstat".equals(stripNamespace(pro.tagName())))
			{ chldn = pro.children();
				for (int i=0; i<chldn.size(); i++)
				{ Element prop =
						chldn.get(i);
					if ("prop".equals(
							stripNamespace(prop.tagName())))
					{ readProps(prop, resp); break; }
				}
			}
		}
		return resp;
	}

	/**
	 * Only a 404 whose Server header contains the checked server name changes status, to
	 * FLAG_MIN_VALUE combined with FLAG_2048; any other response leaves status unchanged.
	 */
	private void markIisError(Response c)
	{ if (c.code() == 404)
	{ String s = c.header("server");
		if (s != null && s.toLowerCase().indexOf(
				"microsoft-iis") >= 0)
			status = StorageUris.FLAG_MIN_VALUE|
					StorageUris.FLAG_2048;
	}
	}

	/* 자원에서 읽은 프로퍼티를 해석한다. */
	void readProps(Element prop, DavResource res)
	{ if (prop == null) return;

		Elements chldn = prop.children();
		// Each property is matched by its local name, and dir can only set directory to true, so
		// once the content type or resourcetype marks a folder the resource never turns back into
		// a file.
		for (Element props : (Iterable<Element>) chldn)
		{ String node = stripNamespace(props.tagName());
			// Empty length or date elements are skipped. A date that fails to parse leaves
			// lastModified null, so getModified later falls back to loadInfo, while a non-numeric
			// length throws out to propfind's catch.
			boolean dir = false;
			// A content type of 'httpd/unix-directory' is treated as a folder, in addition to the
			// collection check on resourcetype below.
			if ("getcontenttype".equals(node))
			{ dir = props.childNodeSize() > 0 &&
					"httpd/unix-directory".equals(
							getNodeText(props.childNode(0))); }
			else if ("resourcetype".equals(node))
			{ Elements c = props.children();
				// Any child whose local name is collection marks the resource as a folder.
				for (int i=0; i<c.size(); i++)
				{ if ("collection".equals(stripNamespace(
						c.get(i).tagName())))
				{ dir = true; break; }
				}
			}
			else if ("getcontentlength".equals(node))
			{ if (props.childNodeSize() > 0)
			{ res.contentLength = Long.parseLong(
					getNodeText(props.childNode(0))); }
			}
			else if ("getlastmodified".equals(node))
			{ try
			{ if (props.childNodeSize() > 0)
			{ res.lastModified = this.dateFormat.parse(
					getNodeText(props.childNode(0))).getTime(); }
			}
			catch (Exception e){}
			}
			if (dir)
			{ res.directory = true; }
		}
	}

	/**
	 * For entries whose size and time are already known: non-null values mean size() and
	 * getModified() never start a lookup, and status starts at 0.
	 */
	public DavResource(String p, boolean dir,
	                           long length, long modified,
	                           Context context)
	{ this.path = p;
		this.directory = dir;
		this.contentLength = length;
		this.lastModified = modified;
		this.context = context;

		this.status = 0;
	}

	/**
	 * Size and time stay null and are fetched on first use; status keeps STATUS_INITIAL.
	 */
	public DavResource(String p, boolean dir, Context context)
	{ this.path = p;
		this.directory = dir;
		this.context = context;
	}

	/**
	 * Returns the status left by the last request, not a size.
	 */
	@Override
	public int getSize2()
	{ return status; }

	@Override
	public boolean exists()
	{ return true; }

	@Override
	public String getAbsolutePath()
	{ return path; }

	/**
	 * Field 3 holds the flag bits: value 1 selects HTTPS and value 2 selects percent-encoding of
	 * paths.
	 */
	public int getFlags()
	{ return Integer.parseInt(path.split(StorageUris.RECORD_SEPARATOR)[3]); }

	@Override
	public int hashCode()
	{ return path.hashCode(); }
	@Override
	public int type()
	{ return StorageUris.FLAG_Z4096; }

	/* 컨텐츠의 크기를 반환한다. */
	@Override
	public long size()
	{ if (contentLength != null) return contentLength;
		// A null size triggers one lookup; loadInfo always leaves a non-null value, so later calls
		// do not repeat the request.
		loadInfo();
		return contentLength;
	}

	/* 크기와 수정 시각을 초기화하고 부모 목록에서 다시 읽는다. */
	void loadInfo()
	{ lastModified = contentLength = (long)(status = 0);
		if (directory) return;

		// On the main thread the parent listing runs on a helper thread that is joined for at most
		// DELAY_LONG; on a timeout the caller gets the zeros, while the thread may still write the
		// real values later.
		if (Looper.myLooper() == Looper.getMainLooper())
		{Thread t = new Thread(new Runnable()
		{public void run()
		{ loadParentInfo(); }});
			try{t.start(); t.join(StorageUris.DELAY_LONG);}catch(Exception e){} }
		else loadParentInfo();
	}

	String getServer()
	{ return serverName; }

	String getNodeText(Node t)
	{ if ("#text".equals(t.nodeName()))
		return ((TextNode) t).text();
		return t.nodeName();
	}

	@Override
	public String getMimeType()
	{ return null; }

	public boolean isSecure()
	{return (Integer.parseInt(path.split(StorageUris.RECORD_SEPARATOR)[3])&1)!=0;}

	@Override
	public File getCacheFile(Context ctx)
	{ String[] r = path.split(StorageUris.RECORD_SEPARATOR);
		r[2] = "-";
		return ArchiveLoader.getCacheFile(ctx, r);
	}

	@Override
	public boolean write(InputStream is)
	{ return true; }

	DavResource[] listChildren()
	{ ArrayList tlst = new ArrayList();
		String[] r = path.split(StorageUris.RECORD_SEPARATOR);
		propfind(path, r[6], r[4], r[5], tlst, null);
		DavResource[] res = new DavResource[tlst.size()];
		int i = 0;
		for (Object o : tlst)
			res[i++] = (DavResource) o;
		return res;
	}

	@Override
	public List listChildren(final FileFilter2 ff)
	{ final ArrayList lst = new ArrayList();
		// The login fields come from the path returned by ArchiveLoader.withCredentials, while the
		// host, certificate hash and resource path come from this object's own record.
		final String[] rec = path.split(StorageUris.RECORD_SEPARATOR);
		// After DELAY_LONG on the main thread, an empty list is returned if the lookup has not finished.
		if (Looper.myLooper() == Looper.getMainLooper())
		{Thread t = new Thread(new Runnable()
		{public void run()
		{ propfind(ArchiveLoader.withCredentials(path), rec[6],
						rec[4], rec[5], lst, ff); }});
			try{t.start(); t.join(StorageUris.DELAY_LONG);}catch(InterruptedException e){}
			if (t.isAlive()) return new ArrayList(); }
		else
		{ propfind(ArchiveLoader.withCredentials(path), rec[6],
				rec[4], rec[5], lst, ff); }

		return lst;
	}

	@Override
	public boolean equals(Object o)
	{ if (o == null) return false;
		if (!(o instanceof DavResource)) return false;
		// Identity is the whole record string, so the same file reached with different login
		// fields compares unequal; hashCode uses the same string.
		return path.equals(((DavResource) o).path);
	}

	@Override
	public long getModified()
	{ if (lastModified != null) return lastModified;
		loadInfo();
		return lastModified;
	}

	/* 자원 경로의 마지막 부분을 반환한다. */
	@Override
	public String name()
	{ String[] rec = path.split(StorageUris.RECORD_SEPARATOR);
		// Field 6 is the resource path: the root '/' has an empty name, and '/docs/a.txt' gives
		// 'a.txt'.
		if (rec[6].equals("/")) return "";
		return rec[6].substring(rec[6].lastIndexOf('/')+1);
	}

	@Override
	public boolean isDirectory2()
	{ return directory; }

	@Override
	public StorageFile getParent2()
	{ int i;
		String[] r = path.split(StorageUris.RECORD_SEPARATOR);
		// Searching from index 6 skips the scheme prefix, so the base is whatever follows the host
		// in field 0, or '/' when nothing does; at the base the resource is its own parent.
		// Otherwise fields 0 to 5 are kept and field 6 is cut at its last slash: '/dav/a/b' gives
		// '/dav/a', and '/a' gives '/'.
		String b = r[0].indexOf('/', 6)<0 ? "/" : r[0].substring(
				r[0].indexOf('/', 6));
		if (r[6].equals(b)) return this;
		else if ((i=r[6].lastIndexOf('/')) == 0)
			return new DavResource(r[0]+
					StorageUris.RECORD_SEPARATOR+
					r[1]+StorageUris.RECORD_SEPARATOR+
					r[2]+StorageUris.RECORD_SEPARATOR+
					r[3]+StorageUris.RECORD_SEPARATOR+
					r[4]+StorageUris.RECORD_SEPARATOR+
					r[5]+StorageUris.RECORD_SEPARATOR+"/",
					true, context);
		else return new DavResource(r[0]+
					StorageUris.RECORD_SEPARATOR+
					r[1]+StorageUris.RECORD_SEPARATOR+
					r[2]+StorageUris.RECORD_SEPARATOR+
					r[3]+StorageUris.RECORD_SEPARATOR+
					r[4]+StorageUris.RECORD_SEPARATOR+
					r[5]+StorageUris.RECORD_SEPARATOR+
					r[6].substring(0, i),
					true, context);
	}

	@Override
	public void setSize(long size)
	{ contentLength = size; }

	@Override
	public void setModified(long time)
	{ lastModified = time; }

	@Override
	public boolean delete()
	{ String[] r = path.split(StorageUris.RECORD_SEPARATOR);
		try
		{ OkHttpClient.Builder clientb = DavUtils.createClient(r[4], r[5], context);
			// The URL comes from this record, but the login comes from the withCredentials form of
			// the path, as in listChildren.
			String[] cr = ArchiveLoader.withCredentials(path).split(StorageUris.RECORD_SEPARATOR);
			DavUtils.addCredentials(clientb, cr[1], cr[2]);

			OkHttpClient client = clientb.build();
			if (client == null)
			{ if (!"-".equals(r[4]))
				status = FileAttributes.FLAG_SSL_ERROR;
				return false;
			}
			// A non-2xx answer leaves this value and returns false; an exception adds FLAG_128 to
			// it in the catch.
			status = StorageUris.FLAG_MIN_VALUE;

			Request.Builder req = DavUtils.buildRequest(r, r[6]);
			Response resp = client.newCall(req.delete().build()).execute();
			// The status code can still be read after close, which releases the connection first.
			resp.close();
			if (resp.code()/100 == 2)
			{ return true; }
		}
		catch (Exception e)
		{ status = StorageUris.FLAG_MIN_VALUE|StorageUris.FLAG_128; }

		return false;
	}

	@Override
	public InputStream openRange(long start, long length)
	{ String[] r = path.split(StorageUris.RECORD_SEPARATOR);
		try
		{ OkHttpClient.Builder clientb = DavUtils.createClient(r[4], r[5], context);
			String[] cr = ArchiveLoader.withCredentials(path).split(StorageUris.RECORD_SEPARATOR);
			DavUtils.addCredentials(clientb, cr[1], cr[2]);

			OkHttpClient client = clientb.build();
			status = StorageUris.FLAG_MIN_VALUE;
			if (client == null)
			{ if (!"-".equals(r[4]))
				status = FileAttributes.FLAG_SSL_ERROR;
				return null;
			}
			// A range is requested only when start >= 0 and length > 0, and both ends are inclusive: start=100
			// and length=50 give "bytes=100-149". Otherwise the whole body is requested.
			Request.Builder req = (start >= 0 && length > 0) ?
					DavUtils.buildRequest(r, r[6])
							.header("Range", "bytes="+start+"-"+(start+length-1)) :
					DavUtils.buildRequest(r, r[6]);

			Response resp = client.newCall(req.get().build()).execute();
			// The body is kept in responseBody so that the stream returned on success stays
			// readable; the caller must call close to release it.
			responseBody = resp.body();
			if (resp.code()/100 == 2)
				return responseBody.byteStream();
			// On a non-2xx answer markIisError may set status before the body is released and null
			// is returned.
			markIisError(resp);
			close();
		}
		catch (Exception e)
		{ status = StorageUris.FLAG_MIN_VALUE|StorageUris.FLAG_128; }

		return null;
	}

	@Override
	public void close()
	{ if (responseBody != null)
	{ try{responseBody.close();}catch(Exception e){}
		responseBody = null;
	}
	}
}
