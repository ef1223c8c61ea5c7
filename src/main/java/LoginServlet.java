/*
 * Logs a user in through authorizate, which subclasses override, and on success stores a true
 * Boolean under AUTHORIZATION in the session for FileManagerServlet to check. Both redirect
 * targets come from request parameters and pass through localPage.
 */
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginServlet extends HttpServlet {

	public static final String AUTHORIZATION = "authorization";
	
	protected boolean authorizate(String username, String password) {
		return true;
	}
	
	// Only a path on this site is followed; any other target goes to the start page.
	private String localPage(String page) {
		if (page == null || page.startsWith("/") == false || page.startsWith("//") || page.indexOf('\\') >= 0) {
			return "/";
		}
		return page;
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		res.setContentType("text/html");
		PrintWriter out = res.getWriter();
		out.println("<html><body></body></html>");
	}
		
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {

		res.setContentType("text/html");
		res.getWriter();
		
		String username = req.getParameter("username");
		String password = req.getParameter("password");

		String passPage = localPage(req.getParameter("redirect.pass"));
		String rejectPage = localPage(req.getParameter("redirect.reject"));
		if (authorizate(username, password) == true) {
			// getSession creates a session when none exists, so the flag can be stored on first
			// login.
			HttpSession session = req.getSession();
			session.setAttribute(AUTHORIZATION, new Boolean(true));
			res.sendRedirect(passPage);
		}
		else {
			res.sendRedirect(rejectPage);
		}
	}
}
