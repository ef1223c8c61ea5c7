/*
 * Checks logins against SystemResource properties: the password under ".users.<name>.password"
 * must match exactly and ".users.<name>.permissions.setup" must be "1", absent counting as "0";
 * anything else is refused.
 */
import com.decision.rp.ds.SystemResource;

import java.util.Properties;

public class RemotePowerLoginServlet extends LoginServlet {

	@Override
	protected boolean authorizate(String username, String password) {
		SystemResource resource = SystemResource.getSystemResource();
		Properties properties = resource.getProperties();
		String storedPassword = properties.getProperty(".users." + username + ".password");
		if (storedPassword != null && storedPassword.equals(password)) {
			String permissions = properties.getProperty(".users." + username + ".permissions.setup", "0");
			if (permissions.equals("1") == true) {
				return true;
			}
		}
		return false;
	}
}
