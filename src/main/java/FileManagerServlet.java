/*
 * Serves a browser file manager over a directory tree rooted at the BasePath read from
 * conf/FileManagerServlet.ini when the servlet is built. Each GET or POST goes through doPost,
 * which writes nothing unless the session carries the authorization flag set by LoginServlet. It
 * then resolves the folder parameter under the base and stops if the canonical path leaves it. The
 * function parameter picks download, upload, remove, mkdir or an HTML listing, and the three
 * changing actions redirect back to the listing. Folder and file names travel URL-encoded, built
 * with encode and read back with decode.
 */
import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class FileManagerServlet extends HttpServlet {
	
	/**
	 * Root of every path the servlet touches; set once in the constructor and only read
	 * afterwards, so concurrent requests share it.
	 */
	private File basePath;

	/**
	 * The relative config path resolves against the JVM's working directory. A missing file, or a
	 * BasePath that is not an existing directory, fails construction with an IOException; an
	 * absent BasePath key makes new File throw NullPointerException.
	 */
	public FileManagerServlet() throws IOException {
		File f = new File("conf/FileManagerServlet.ini");
		if (f.isFile() == false) {
			throw new IOException("Cannot open the config file : " + f.getAbsolutePath());
		}
		FileInputStream fis = new FileInputStream(f);
		Properties pr = new Properties();
		pr.load(fis);
		fis.close();
		basePath = new File(pr.getProperty("BasePath"));
		if (basePath.isDirectory() == false) {
			throw new IOException("The specified base path is wrong");
		}
	}
	
	/**
	 * Falls back to defaultValue only when the parameter is absent; an empty string is returned as
	 * is.
	 */
	private String getParameter(HttpServletRequest request, String key, String defaultValue) {
		String value = request.getParameter(key);
		if (value == null) {
			value = defaultValue;
		}
		return value;
	}
	
	@SuppressWarnings("deprecation")
	private String encode(String src) {
		return URLEncoder.encode(src);
	}
	
	@SuppressWarnings("deprecation")
	private String decode(String text) throws IOException {
		// Percent-decodes with the platform default charset, turns the characters into ISO-8859-1
		// bytes, and rebuilds the string from those bytes with the default charset; encode("."),
		// the folder default, decodes back to ".".
		return new String(URLDecoder.decode(text).getBytes("ISO8859-1"));
	}
	
	@SuppressWarnings("unchecked")
	private void sort(List files) {
		int last = files.size() - 1;
		int size = files.size();
		for (int i = 0; i < last; i++) {
			for (int j = i + 1; j < size; j++) {
				File first = (File)files.get(i);
				File second = (File)files.get(j);
				if (first.getName().compareTo(second.getName()) > 0) {
					files.set(i, second);
					files.set(j, first);
				}
			}
		}
	}
	
	// Puts directories first, then files, each group ordered by name.
	private void sort(File[] files) {
		// Entries that are neither a regular file nor a directory go into neither list.
		List fileList = new Vector();
		List dirList = new Vector();
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (f.isFile()) {
				fileList.add(f);
			}
			else if (f.isDirectory()) {
				dirList.add(f);
			}
		}
		sort(fileList);
		sort(dirList);
		// Writes the sorted groups back over the caller's array, which is how the new order
		// reaches doPost.
		int index = 0;
		for (int i = 0; i < dirList.size(); i++) {
			files[index++] = (File)dirList.get(i);
		}
		for (int i = 0; i < fileList.size(); i++) {
			files[index++] = (File)fileList.get(i);
		}
	}
	
	/**
	 * Deletes depth-first: children go before their directory, since File.delete only removes an
	 * empty directory. A path that is neither a file nor a directory is left alone.
	 */
	public void remove(File file) {
		if (file.isFile()) {
			file.delete();
		}
		else if (file.isDirectory()) {
			File[] children = file.listFiles();
			for (int i = 0; i < children.length; i++) {
				remove(children[i]);
			}
			file.delete();
		}
	}

	/**
	 * Compares canonical paths, which resolve ".", ".." and symbolic links, so "sub/../../etc" is
	 * judged by where it really points. The appended separator keeps a sibling such as /data/base2
	 * from matching base /data/base by prefix; the base itself passes through the equality test.
	 */
	private boolean isInsideBase(File file) throws IOException {
		String base = basePath.getCanonicalPath();
		String path = file.getCanonicalPath();
		if (path.equals(base)) {
			return true;
		}
		String prefix = base.endsWith(File.separator) ? base : base.concat(File.separator);
		return path.startsWith(prefix);
	}

	/**
	 * Strips the last "/" segment: "./docs/img" gives "./docs", "./docs" gives ".", and "." has no
	 * slash so it comes back unchanged, which keeps the up link at the root.
	 */
	public String back(String folder) {
		int i = folder.lastIndexOf("/");
		if (i >= 0) {
			return folder.substring(0, i);
		}
		else {
			return folder;
		}
	}
	
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		doPost(req, res);
	}
	
	@SuppressWarnings("deprecation")
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		
		HttpSession session = req.getSession();
		Boolean authorization = (Boolean)session.getAttribute(LoginServlet.AUTHORIZATION);
		// A missing attribute counts as not authorized, and the request gets an empty response
		// rather than a redirect.
		if (authorization == null || authorization.booleanValue() == false) {
			return;
		}
		
		// The folder is relative to basePath and defaults to "."; it is checked before any
		// function runs, so every branch below starts inside the base.
		String folder = decode(getParameter(req,"folder", encode(".")));
		File folderPath = new File(basePath, folder);
		if (isInsideBase(folderPath) == false) {
			return;
		}
		
		String function = decode(getParameter(req,"function", encode("list")));
		
		if (function.equals("download") ) {
			String fileName = req.getParameter("file");
			if (fileName != null) {
				fileName = decode(fileName);
				File file = new File(folderPath, fileName);
				// The file name is joined and checked again, because a name such as "../x" can
				// leave the base even when the folder does not.
				if (isInsideBase(file) && file.isFile()) {
					res.setContentType("application/octet-stream");
					res.setHeader("content-disposition", "attachment;filename=" + file.getName());
					FileInputStream input = new FileInputStream(file);
					try {
						OutputStream output = res.getOutputStream();
						// Copies in 512-byte chunks; read returns -1 at end of stream, which ends
						// the loop, and the finally block closes the file even if a write throws.
						byte[] buf = new byte[512];
						for (;;) {
							int count = input.read(buf);
							if (count <= 0) {
								break;
							}
							output.write(buf, 0, count);
						}
					}
					finally {
						input.close();
					}
				}
			}
		}
		else if (function.equals("upload") ) {
			// Constructing MultipartRequest parses the multipart body and saves the uploaded files
			// into the current folder; the object is not needed afterwards.
			new MultipartRequest(req, folderPath.getAbsolutePath());
			// Redirects to the listing of the same folder, so reloading the page does not resend
			// the upload.
			res.sendRedirect("/servlet/FileManagerServlet?funcation=list&folder=" + encode(folder));
		}
		else if (function.equals("remove") ) {
			String fileName = req.getParameter("file");
			if (fileName != null) {
				fileName = decode(fileName);
				File file = new File(folderPath, fileName);
				if (isInsideBase(file)) {
					// Removal is recursive, so naming a folder deletes its whole subtree.
					remove(file);
				}
			}
			res.sendRedirect("/servlet/FileManagerServlet?funcation=list&folder=" + encode(folder));
		}
		else if (function.equals("mkdir") ) {
			String fileName = req.getParameter("file");
			if (fileName != null) {
				fileName = decode(fileName);
				File file = new File(folderPath, fileName);
				if (isInsideBase(file)) {
					// File.mkdir creates only the last level; it does nothing when the parent is
					// missing or the name already exists.
					file.mkdir();
				}
			}
			res.sendRedirect("/servlet/FileManagerServlet?funcation=list&folder=" + encode(folder));
		}
		else if (function.equals("list") == true && folderPath.isDirectory() ) {
		
			res.setContentType("text/html");
			PrintWriter writer = res.getWriter();
			
			writer.print("<html><body>");
			writer.print("<script language='javaScript'>");
			writer.print("function removeFile(rd)");
			// removeFile asks for confirmation, then replaces the current history entry with the
			// remove URL, whose redirect leads back to this listing.
			writer.print("{if(confirm(\"Are you sure to remove this file?\")) self.location.replace(rd); window.reload();}");
			writer.print("</script>");
			writer.print("<img src='/imgs/path.gif'>&nbsp;&nbsp;");
			writer.print("<font color=#36437e size=+2><b>File Manager </b></font>");
			// Folder and file names are HTML-escaped wherever they appear as page text or inside
			// attributes.
			writer.print("<font color=#cc0033 size=+2><b>" + AdaptletServlet.escapeHtml(folder) + "</b></font>");
			writer.print("<br><hr noshade size='1'>");
			writer.print("<table border=1 width=100%>");
			writer.print("<tr bgcolor=ffe794>");
				writer.print("<td align=center>");
				writer.print("<b>File Name</b>");
				writer.print("</td>");
				writer.print("<td align=center>");
				writer.print("<b>File Size</b>");
				writer.print("</td>");
				writer.print("<td align=center>");
				writer.print("<b>Last Modified Date</b>");
				writer.print("</td>");
				writer.print("<td align=center>");
				writer.print("<b>Remove</b>");
				writer.print("</td>");
			writer.print("</tr>");
			writer.print("<tr>");
				writer.print("<td>");
				writer.print("<img src='/imgs/back.gif'>&nbsp;&nbsp;");
				writer.print("<a href='./FileManagerServlet?function=list&folder=" + AdaptletServlet.escapeHtml(back(folder)) + "'>up</a>");
				writer.print("</td>");
			writer.print("</tr>");
			
			// listFiles guarantees no order, hence the sort before rendering.
			File[] files = folderPath.listFiles();
			
			sort(files);

			for (int i = 0; i < files.length; i++) {
				
				writer.print("<tr>");
				File file = files[i];
				
				String fileName = file.getName();
				if (file.isFile()) {
					writer.print("<td>");
					writer.print("<img src='/imgs/file.gif'>&nbsp;&nbsp;");
					// Links carry folder and file separately, URL-encoded; doPost decodes each and
					// joins them under basePath again.
					writer.print("<a href='./FileManagerServlet?function=download&folder=" + encode(folder) + "&file=" + encode(fileName) + "'>" + AdaptletServlet.escapeHtml(fileName) + "</a>");
					writer.print("</td>");
					
					writer.print("<td align=right>");
					writer.print("<b>" + file.length() + "</b>");
					writer.print("</td>");
					
					writer.print("<td align=right>");
					writer.print("<b>" + new Date(file.lastModified()).toString() + "</b>");
					writer.print("</td>");
					
					writer.print("<td align=center>");
					writer.print("<input type='image' src='/imgs/remove.gif' value='remove' alt='Submit' onClick=\"removeFile('./FileManagerServlet?function=remove&folder=" + encode(folder) + "&file=" + encode(fileName) + "')\"");
					writer.print("</td>");
				}
				else if (file.isDirectory()) {
					// Child paths are joined with "/" so that back() can strip the last segment to
					// go up again.
					String subFolder = folder + "/" + fileName;
					subFolder = encode(subFolder);
					writer.print("<td>");
					writer.print("<img src='/imgs/folder.gif'>&nbsp;&nbsp;");
					writer.print("<a href='./FileManagerServlet?funcation=list&folder=" + encode(subFolder) + "'>" + AdaptletServlet.escapeHtml(fileName) + "</a>");
					writer.print("</td>");
					
					writer.print("<td align=right>");
					writer.print("<b>" + file.length() + "</b>");
					writer.print("</td>");
					
					writer.print("<td align=right>");
					writer.print("<b>" + new Date(file.lastModified()).toString() + "</b>");
					writer.print("</td>");
					
					writer.print("<td align=center>");
					writer.print("<input type='image' src='/imgs/remove.gif' value='remove' alt='Submit' onClick=\"removeFile('./FileManagerServlet?function=remove&folder=" + encode(folder) + "&file=" + encode(fileName) + "')\"");
					writer.print("</td>");
				}
				writer.print("</tr>");
			}
			writer.print("</table>");
			
			writer.print("<br><hr noshade size='1'>");
			writer.print("<table border=1 width=100%>");
				writer.print("<tr>");
					writer.print("<td>");
					writer.print("<b>Make New Foler</b>");
					writer.print("</td>");
					writer.print("<td>");
					// The new folder name is sent as field "file", the parameter the mkdir branch
					// reads, while function and folder ride in the action URL.
					writer.print("<form action='./FileManagerServlet?function=mkdir&folder=" + encode(folder) + "' method=post>");
					writer.print("<b>The Name Of Folder : </b>");
					writer.print("<input type=text name='file'>");
					writer.print("</td>");
					writer.print("<td align=center>");
					writer.print("<input type='image' src='/imgs/mkdir.gif' value='upload' alt='Submit'>");
					writer.print("</td>");
					writer.print("</form>");
				writer.print("</tr>");
				writer.print("<tr>");
					writer.print("<td>");
					writer.print("<b>Upload New File</b>");
					writer.print("</td>");
					writer.print("<td>");
					// Function and folder sit in the action URL, where getParameter reads them
					// from the query string; the multipart body is left for MultipartRequest.
					writer.print("<form action='./FileManagerServlet?function=upload&folder=" + encode(folder) + "' method=post enctype='multipart/form-data'>");
					writer.print("<b>File Name : </b>");
					writer.print("<input type=file name='file'>");
					writer.print("</td>");
					writer.print("<td align=center>");
					writer.print("<input type='image' src='/imgs/upload.gif' value='upload' alt='Submit'>");
					writer.print("</td>");
					writer.print("</form>");
				writer.print("</tr>");
			writer.print("</table>");
			writer.print("</body></html>");
		}
	}

}
