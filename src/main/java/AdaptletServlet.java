/*
 * Runs a servlet that manages Adaptlet plug-in classes stored as files under a configured base
 * directory. The constructor reads conf/AdaptletServlet.ini and starts every class named in its
 * Default list. doPost then routes on the function parameter. requestImage asks the running
 * instances for a JPEG, while start, stop, install, uninstall and list need a session authorized
 * by LoginServlet. Running instances are kept in the adaptlets table, and the Default list is kept
 * in properties, which install and uninstall rewrite through save.
 */
import com.decision.rp.user.Adaptlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AdaptletServlet extends HttpServlet {

    /**
     * Directory holding adaptlet files; every start and the list page resolve names against it.
     */
    private File basePath;
    /**
     * Maps a name cut at its first dot (for example "Foo" for "Foo.class") to its running Adaptlet
     * instance; the list page uses the same cut to show start or stop.
     */
    private Hashtable adaptlets = new Hashtable();
    /**
     * In-memory copy of the ini file; install and uninstall update Default here first, then write
     * both keys back with save.
     */
    private Properties properties = new Properties();

    public AdaptletServlet() throws IOException {
	// The relative path is resolved against the process working directory, and save writes to the
	// same path.
	File configFile = new File("conf/AdaptletServlet.ini");

	if (!configFile.isFile()) {
	    throw new IOException("Cannot open the config file : " + configFile.getAbsolutePath());
	}
	FileInputStream fis = new FileInputStream(configFile);

	try {
	    properties.load(fis);
	} finally {
	    fis.close();
	}

	// If the BasePath key is absent, getProperty returns null and new File throws
	// NullPointerException.
	basePath = new File(properties.getProperty("BasePath"));
	if (!basePath.isDirectory()) {
	    throw new IOException("The specified base path is wrong");
	}

	String defaultList = properties.getProperty("Default");
	if (defaultList != null) {
	    // Adaptlets are started before the servlet handles requests; start(String) catches each
	    // failure, so one bad entry does not stop the rest.
	    startAdaptlets(defaultList);
	}
	System.out.println("AdaptletServlet startup ...");
    }

    /**
     * Overwrites the whole ini file with just these two keys, in the "key = value" form that
     * Properties.load reads back.
     */
    private void save(String basePathValue, String defaultValue) throws IOException {
	File configFile = new File("conf/AdaptletServlet.ini");
	FileWriter fw = new FileWriter(configFile);
	PrintWriter pw = new PrintWriter(fw);

	pw.println("BasePath = " + basePathValue);
	pw.println("Default = " + defaultValue);

	pw.flush();
	pw.close();
	fw.close();
    }

    /**
     * Returns the request parameter, or the given replacement when the parameter is absent.
     */
    private String getParameter(HttpServletRequest request, String key, String replacement) {
	String value = request.getParameter(key);
	if (value == null) {
	    value = replacement;
	}
	return value;
    }

    private String encode(String source) {
	return URLEncoder.encode(source);
    }

    private String decode(String encoded) throws IOException {
	// URL-decodes with the one-argument decoder, then takes the ISO-8859-1 bytes of the result and
	// rebuilds a String with the platform default charset. Characters that came in as single bytes
	// are therefore read again in that charset.
	return new String(URLDecoder.decode(encoded).getBytes("ISO8859-1"));
    }

    // Escapes text for safe output inside HTML; null stays null.
    static String escapeHtml(String text) {
	if (text == null) {
	    return null;
	}
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < text.length(); i++) {
	    char c = text.charAt(i);
	    switch (c) {
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '&': sb.append("&amp;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&#39;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }

    /**
     * Compares canonical paths so that "." and ".." segments are resolved first. With base
     * /opt/ad, the name "../etc/x" becomes /opt/etc/x and is rejected. The trailing separator is
     * added so that /opt/adx does not pass as inside /opt/ad. An empty name resolves to the base
     * itself and also fails.
     */
    private boolean isInsideBasePath(String fileName) throws IOException {
	String base = basePath.getCanonicalPath();
	String target = new File(basePath, fileName).getCanonicalPath();
	if (!base.endsWith(File.separator)) {
	    base = base + File.separator;
	}
	return target.startsWith(base);
    }

    /**
     * Exchange sort in place by File.getName using String.compareTo, so uppercase sorts before
     * lowercase: "b", "A", "a" becomes "A", "a", "b". An empty or one-element list skips the loops
     * because lastIndex is at most 0.
     */
    private void sort(List files) {
	int lastIndex = files.size() - 1;
	int size = files.size();

	for (int i = 0; i < lastIndex; i++) {
	    for (int j = i + 1; j < size; j++) {
		File fileI = (File) files.get(i);
		File fileJ = (File) files.get(j);
		if (fileI.getName().compareTo(fileJ.getName()) > 0) {
		    files.set(i, fileJ);
		    files.set(j, fileI);
		}
	    }
	}
    }

    /**
     * Rewrites the array from index 0: directories first, then files, each group sorted by name.
     */
    private void sort(File[] fs) {
	List flst = new Vector();
	List dlst = new Vector();

	for (int i = 0; i < fs.length; i++) {
	    File f = fs[i];
	    if (f.isFile()) {
		flst.add(f);
	    } else if (f.isDirectory()) {
		dlst.add(f);
	    }
	}

	sort(flst);
	sort(dlst);

	int index = 0;
	for (int i = 0; i < dlst.size(); i++) {
	    fs[index++] = (File) dlst.get(i);
	}
	for (int i = 0; i < flst.size(); i++) {
	    fs[index++] = (File) flst.get(i);
	}
    }

    /**
     * Splits the comma list from the ini file and trims each token. Trailing commas left by
     * install and uninstall produce no empty tokens.
     */
    private void startAdaptlets(String fileNames) throws IOException {
	StringTokenizer st = new StringTokenizer(fileNames, ",");
	while (st.hasMoreTokens()) {
	    String fileName = st.nextToken().trim();
	    start(fileName);
	}
    }

    private void start(String fileName) throws IOException {
	// Cuts the name at its first dot: "Foo.class" becomes "Foo" and "a.b.class" becomes "a". A
	// name with no dot is kept whole.
	fileName = fileName.substring(0, fileName.indexOf(".") < 0 ? fileName.length() : fileName.indexOf("."));

	try {
	    if (!isInsideBasePath(fileName)) {
		throw new IOException("Invalid adaptlet name : " + fileName);
	    }
	    Class cls = AdaptletClassLoader.loadClass(basePath, fileName);
	    Class superCls = cls.getSuperclass();
	    // Only the direct superclass is checked, by its name containing the Adaptlet class name. A
	    // class further down the hierarchy, or one that does not match, is skipped without any
	    // message.
	    if (superCls != null && superCls.getName().indexOf("com.decision.rp.user.Adaptlet") >= 0) {
		Adaptlet ad = (Adaptlet) cls.newInstance();
		ad.start();
		// put replaces any instance already stored under this name, and the earlier instance is
		// not stopped here.
		adaptlets.put(fileName, ad);
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Does the same as start(String), but reports the outcome as an HTML page with a back button
     * instead of only printing the stack trace.
     */
    private void start(HttpServletResponse res, String fileName) throws IOException, ServletException {
	fileName = fileName.substring(0, fileName.indexOf(".") < 0 ? fileName.length() : fileName.indexOf("."));

	res.setContentType("text/html");
	PrintWriter pw = res.getWriter();
	pw.print("<html><body>");
	pw.print("<img src='/imgs/path.gif'>&nbsp;&nbsp;");
	pw.print("<font color=#36437e size=+2><b>Adaptlet Manager</b></font>");
	pw.print("<br><hr noshade size='1'>");

	try {
	    if (!isInsideBasePath(fileName)) {
		throw new IOException("Invalid adaptlet name : " + fileName);
	    }
	    Class cls = AdaptletClassLoader.loadClass(basePath, fileName);
	    Class superCls = cls.getSuperclass();
	    if (superCls != null && superCls.getName().indexOf("com.decision.rp.user.Adaptlet") >= 0) {
		Adaptlet ad = (Adaptlet) cls.newInstance();
		ad.start();
		adaptlets.put(fileName, ad);
		pw.print("<b>Adaptlet " + escapeHtml(fileName) + " startup successful.</b>");
	    } else {
		pw.print("<b>Adaptlet " + escapeHtml(fileName) + " is illegal Adaptlet implementation.</b>");
	    }
	} catch (Exception ex) {
	    pw.print("<b>Adaptlet " + escapeHtml(fileName) + " startup failed : " + escapeHtml(ex.getMessage()) + "</b>");
	    // The stack trace is written into the HTML body without escaping.
	    ex.printStackTrace(pw);
	}

	pw.print("<form action='./AdaptletServlet' method=post>");
	pw.print("<input type='image' src='/imgs/back.gif' value='back' alt='Submit'>");
	pw.print("<b>&nbsp;&nbsp;Back</b>");
	pw.print("</form>");
	pw.print("</body></html>");
    }

    private void stop(HttpServletResponse res, String fileName) throws IOException, ServletException {
	fileName = fileName.substring(0, fileName.indexOf(".") < 0 ? fileName.length() : fileName.indexOf("."));

	res.setContentType("text/html");
	PrintWriter pw = res.getWriter();
	pw.print("<html><body>");
	pw.print("<img src='/imgs/path.gif'>&nbsp;&nbsp;");
	pw.print("<font color=#36437e size=+2><b>Adaptlet Manager</b></font>");
	pw.print("<br><hr noshade size='1'>");

	try {
	    // The entry is removed before stop and dispose run, so it is gone from the table even if
	    // either call throws. An unknown name still reports success.
	    Adaptlet ad = (Adaptlet) adaptlets.remove(fileName);
	    if (ad != null) {
		ad.stop();
		ad.dispose();
	    }
	    pw.print("<b>Adaptlet " + escapeHtml(fileName) + " shutdown successful.</b>");
	} catch (Exception ex) {
	    pw.print("<b>Adaptlet " + escapeHtml(fileName) + " shutdown failed : " + escapeHtml(ex.getMessage()) + "</b>");
	}

	pw.print("<form action='./AdaptletServlet' method=post>");
	pw.print("<input type='image' src='/imgs/back.gif' value='back' alt='Submit'>");
	pw.print("<b>&nbsp;&nbsp;Back</b>");
	pw.print("</form>");
	pw.print("</body></html>");
    }

    /**
     * Appends the name followed by a comma without checking for a duplicate: Default "A.class,"
     * plus "B.class" gives "A.class,B.class,". The list page only offers install when isInstalled
     * returns false.
     */
    private void install(String fileName) throws IOException {
	String basePathValue = properties.getProperty("BasePath");
	String defaultValue = properties.getProperty("Default", "");

	defaultValue = defaultValue + fileName + ",";
	properties.setProperty("Default", defaultValue);

	save(basePathValue, defaultValue);
    }

    /**
     * Matches the full file name including its extension, trimmed, against each Default token.
     */
    private boolean isInstalled(String fileName) throws IOException {
	String defaultList = properties.getProperty("Default");
	if (defaultList != null) {
	    StringTokenizer st = new StringTokenizer(defaultList, ",");
	    while (st.hasMoreTokens()) {
		String token = st.nextToken().trim();
		if (token.equals(fileName)) {
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * Rebuilds Default without any token equal to the name, keeping a trailing comma after each
     * remaining one. If Default was never set, nothing is changed or saved.
     */
    private void uninstall(String fileName) throws IOException {
	String basePathValue = properties.getProperty("BasePath");
	String defaultValue = properties.getProperty("Default");

	if (defaultValue != null) {
	    StringBuffer sb = new StringBuffer();
	    StringTokenizer st = new StringTokenizer(defaultValue, ",");
	    while (st.hasMoreTokens()) {
		String token = st.nextToken().trim();
		if (!token.equals(fileName)) {
		    sb.append(token);
		    sb.append(",");
		}
	    }
	    defaultValue = sb.toString();
	    properties.setProperty("Default", defaultValue);
	    save(basePathValue, defaultValue);
	}
    }

    /**
     * Only records the name for the next startup; it does not start the adaptlet now.
     */
    private void install(HttpServletResponse res, String fileName) throws IOException, ServletException {

	res.setContentType("text/html");
	PrintWriter pw = res.getWriter();
	pw.print("<html><body>");
	pw.print("<img src='/imgs/path.gif'>&nbsp;&nbsp;");
	pw.print("<font color=#36437e size=+2><b>Adaptlet Manager</b></font>");
	pw.print("<br><hr noshade size='1'>");

	try {
	    install(fileName);
	    pw.print("<b>Adaptlet " + escapeHtml(fileName) + " will be started at booting time.</b>");
	} catch (Exception ex) {
	    pw.print("<b>Adaptlet " + escapeHtml(fileName) + " setup failed : " + escapeHtml(ex.getMessage()) + "</b>");
	    ex.printStackTrace(pw);
	}

	pw.print("<form action='./AdaptletServlet' method=post>");
	pw.print("<input type='image' src='/imgs/back.gif' value='back' alt='Submit'>");
	pw.print("<b>&nbsp;&nbsp;Back</b>");
	pw.print("</form>");
	pw.print("</body></html>");
    }

    /**
     * Only removes the name from the startup list; a running instance keeps running until it is
     * stopped.
     */
    private void uninstall(HttpServletResponse res, String fileName) throws IOException, ServletException {

	res.setContentType("text/html");
	PrintWriter pw = res.getWriter();
	pw.print("<html><body>");
	pw.print("<img src='/imgs/path.gif'>&nbsp;&nbsp;");
	pw.print("<font color=#36437e size=+2><b>Adaptlet Manager</b></font>");
	pw.print("<br><hr noshade size='1'>");

	try {
	    uninstall(fileName);
	    pw.print("<b>Adaptlet " + escapeHtml(fileName) + " will not be started at next booting time.</b>");
	} catch (Exception ex) {
	    pw.print("<b>Adaptlet " + escapeHtml(fileName) + " setup failed : " + escapeHtml(ex.getMessage()) + "</b>");
	    ex.printStackTrace(pw);
	}

	pw.print("<form action='./AdaptletServlet' method=post>");
	pw.print("<input type='image' src='/imgs/back.gif' value='back' alt='Submit'>");
	pw.print("<b>&nbsp;&nbsp;Back</b>");
	pw.print("</form>");
	pw.print("</body></html>");
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
	doPost(req, res);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
	// Defaults to "list" when no function is given; the default goes through encode so that decode
	// gives back the same word.
	String function = decode(getParameter(req, "function", encode("list")));

	// This branch runs before the session check, so it needs no authorization attribute.
	if (function.equals("requestImage")) {
	    Properties parameters = new Properties();
	    Enumeration names = req.getParameterNames();
	    while (names.hasMoreElements()) {
		String name = (String) names.nextElement();
		String value = req.getParameter(name);
		parameters.setProperty(name, value);
	    }
	    String id = parameters.getProperty("id");
	    Collection values = adaptlets.values();
	    Iterator it = values.iterator();
	    // Instances are tried in Hashtable iteration order, and the first one returning a non-null
	    // byte array answers. If none does, nothing is written to the response.
	    while (it.hasNext()) {
		Adaptlet ad = (Adaptlet) it.next();
		byte[] jpg = ad.requestImage(id, parameters);
		if (jpg != null) {
		    res.setContentType("image/jpeg");
		    OutputStream os = res.getOutputStream();
		    os.write(jpg);
		    os.flush();
		    return;
		}
	    }
	} else {
	    HttpSession se = req.getSession();
	    Boolean au = (Boolean) se.getAttribute(LoginServlet.AUTHORIZATION);
	    // A missing or false authorization attribute, an unknown function, or a missing class
	    // parameter all leave the response without a body.
	    if (au != null && au.booleanValue() == true) {
		if (function.equals("start")) {
		    String fileName = req.getParameter("class");
		    if (fileName != null) {
			fileName = decode(fileName);
			start(res, fileName);
		    }
		} else if (function.equals("stop")) {
		    String fileName = req.getParameter("class");
		    if (fileName != null) {
			fileName = decode(fileName);
			stop(res, fileName);
		    }
		} else if (function.equals("install")) {
		    String fileName = req.getParameter("class");
		    if (fileName != null) {
			fileName = decode(fileName);
			install(res, fileName);
		    }
		} else if (function.equals("uninstall")) {
		    String fileName = req.getParameter("class");
		    if (fileName != null) {
			fileName = decode(fileName);
			uninstall(res, fileName);
		    }
		} else if (function.equals("list")) {
		    res.setContentType("text/html");
		    PrintWriter pw = res.getWriter();
		    pw.print("<html><body>");
		    pw.print("<img src='/imgs/path.gif'>&nbsp;&nbsp;");
		    pw.print("<font color=#36437e size=+2><b>Adaptlet Manager</b></font>");
		    pw.print("<br><hr noshade size='1'>");
		    pw.print("<table border=1 width=100%>");

		    pw.print("<tr bgcolor=ffe794>");
		    pw.print("<td align=center>");
		    pw.print("<b>File Name</b>");
		    pw.print("</td>");
		    pw.print("<td align=center>");
		    pw.print("<b>File Size</b>");
		    pw.print("</td>");
		    pw.print("<td align=center>");
		    pw.print("<b>Last Modified Date</b>");
		    pw.print("</td>");
		    pw.print("<td align=center>");
		    pw.print("<b>installed</b>");
		    pw.print("</td>");
		    pw.print("<td align=center>");
		    pw.print("<b>state</b>");
		    pw.print("</td>");
		    pw.print("</tr>");

		    // The rows show directories only as empty table rows; buttons appear only for regular
		    // files.
		    File[] fs = basePath.listFiles();
		    sort(fs);

		    for (int i = 0; i < fs.length; i++) {
			pw.print("<tr>");
			File f = fs[i];
			String fileName = f.getName();
			if (f.isFile()) {
			    pw.print("<td>");
			    pw.print("<img src='/imgs/adaptlet.gif'>&nbsp;&nbsp;");
			    pw.print("<b>" + escapeHtml(fileName) + "</b>");
			    pw.print("</td>");

			    pw.print("<td align=right>");
			    pw.print("<b>" + f.length() + "</b>");
			    pw.print("</td>");

			    pw.print("<td align=right>");
			    pw.print("<b>" + new Date(f.lastModified()).toString() + "</b>");
			    pw.print("</td>");

			    // The installed column uses the full file name, matching how install stores it.
			    if (!isInstalled(fileName)) {
				pw.print("<form action='./AdaptletServlet?function=install&class="
					+ encode(fileName) + "' method=post>");
				pw.print("<td align=center>");
				pw.print("<input type='image' src='/imgs/install.gif' value='install' alt='Submit'>");
				pw.print("</td>");
				pw.print("</form>");
			    } else {
				pw.print("<form action='./AdaptletServlet?function=uninstall&class="
					+ encode(fileName) + "' method=post>");
				pw.print("<td align=center>");
				pw.print("<input type='image' src='/imgs/uninstall.gif' value='stop' alt='Submit'>");
				pw.print("</td>");
				pw.print("</form>");
			    }

			    // The state column cuts the name at its first dot, the same way start and stop
			    // build the table key.
			    if (adaptlets.get(fileName.substring(0, fileName.indexOf(".") < 0 ? fileName.length() : fileName.indexOf("."))) == null) {
				// The button sends the full encoded file name; start and stop cut off the
				// extension themselves.
				pw.print("<form action='./AdaptletServlet?function=start&class="
					+ encode(fileName) + "' method=post>");
				pw.print("<td align=center>");
				pw.print("<input type='image' src='/imgs/start.gif' value='start' alt='Submit'>");
				pw.print("</td>");
				pw.print("</form>");
			    } else {
				pw.print("<form action='./AdaptletServlet?function=stop&class="
					+ encode(fileName) + "' method=post>");
				pw.print("<td align=center>");
				pw.print("<input type='image' src='/imgs/stop.gif' value='stop' alt='Submit'>");
				pw.print("</td>");
				pw.print("</form>");
			    }
			}
			pw.print("</tr>");
		    }

		    pw.print("</table>");
		    pw.print("</body></html>");
		}
	    }
	}
    }
}
